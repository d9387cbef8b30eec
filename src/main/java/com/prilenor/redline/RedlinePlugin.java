/*
 * Plugin entry point: on enable it runs the platform check and disables itself when unsupported,
 * otherwise it logs the environment and schedules a sweep of leftover benchmark entities. The
 * /redline command dispatches subcommands around a single BenchmarkRunner held in a field. On
 * disable it cancels that runner, sweeps entities and drops this plugin's chunk tickets in every
 * world. The supported flag, set once on enable, decides whether disable has anything to undo.
 */
package com.prilenor.redline;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Redline — Minecraft server benchmark plugin: the platform check on enable, cleanup on disable and
 * the /redline command.
 */
public final class RedlinePlugin extends JavaPlugin {

    /**
     * Last runner started; it is not cleared when a run ends, so status still reports it until a
     * new run replaces it.
     */
    private BenchmarkRunner runner;
    private boolean supported;

    @Override
    public void onEnable() {
        Platform.Check check = Platform.check();
        supported = check.supported();
        if (!supported) {
            // Disabled before anything was measured, loaded, or spawned, so onDisable has nothing to
            // undo.
            getLogger().warning("Redline is not running on this server. " + check.reason());
            // Disabling calls onDisable, which returns at once because supported is already false.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Redline ready. /redline run to benchmark this server.");
        getLogger().info(Environment.describe());
        // Sweep entities left by an earlier run once the first tick after startup comes round.
        Bukkit.getScheduler().runTask(this, () -> {
            int strays = Bench.sweepAll(this);
            if (strays > 0) getLogger().info("Removed " + strays + " benchmark entities left by an earlier run.");
        });
    }

    @Override
    public void onDisable() {
        if (!supported) return;
        // The runner is cancelled before the sweep and ticket removal, so those clean-up steps run
        // after the run has been stopped.
        if (runner != null) {
            runner.cancel();
            runner = null;
        }
        int strays = Bench.sweepAll(this);
        if (strays > 0) getLogger().info("Redline removed " + strays + " benchmark entities on shutdown.");
        // Drops every ticket this plugin holds in each world, such as those added while chunks are
        // loaded for a run.
        for (World w : Bukkit.getWorlds()) {
            try {
                w.removePluginChunkTickets(this);
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // tickets cannot be removed at this point
            }
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // No arguments falls through to the help text; lower-casing makes subcommands
        // case-insensitive.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase();
        switch (sub) {
            case "run" -> {
                // Only one run at a time; a finished runner is simply replaced by the new one.
                if (runner != null && runner.isRunning()) {
                    sender.sendMessage("Redline: a benchmark is already running. /redline cancel to stop it.");
                    return true;
                }
                runner = new BenchmarkRunner(this, sender);
                runner.start();
            }
            case "status" -> sender.sendMessage(runner == null ? "Redline: idle." : "Redline: " + runner.status());
            case "cancel" -> {
                if (runner != null && runner.isRunning()) {
                    runner.cancel();
                    sender.sendMessage("Redline: cancelled. Everything it created has been removed.");
                } else {
                    sender.sendMessage("Redline: nothing to cancel.");
                }
            }
            case "env" -> {
                sender.sendMessage(Environment.describe());
                sender.sendMessage(SparkBridge.describe());
            }
            case "upload" -> {
                // Anything other than "confirm" as the second argument only previews the upload.
                boolean confirmed = args.length > 1 && args[1].equalsIgnoreCase("confirm");
                if (confirmed) Uploader.upload(this, sender);
                else Uploader.preview(this, sender);
            }
            // Also reached for "help" and for any unknown subcommand.
            default -> {
                sender.sendMessage("Redline: /redline <run|status|cancel|env|upload>");
                sender.sendMessage("  run     benchmark this server (no players may be online)");
                sender.sendMessage("  upload  show what a shareable report would contain; sends nothing");
            }
        }
        // Always true, so Bukkit never prints the command's usage line on top of these messages.
        return true;
    }

}
