/*
 * Checks how the plugin starts and stops on TestServer: the ready and env lines logged at enable,
 * refusal on a 1.20.6 version string, the usage text, the env and idle replies, and the removal of
 * tagged entities and plugin chunk tickets. Log records arrive in server.logged through the root
 * logger handler; replies to the console go to server.said.
 */
package com.prilenor.redline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable, refusal, help, env, idle status and cancel, and stop (jobs 1, 2, 3, 4, 5, 7 and 10). */
class PluginLifecycleTest {

    /**
     * The exact log line of a successful enable; the refusal test checks that it is absent.
     */
    private static final String READY = "[Redline] Redline ready. /redline run to benchmark this server.";

    @TempDir
    Path root;

    @Test
    void enableAnnouncesAndSweepsLeftoversOnTheFirstTick() throws Exception {
        try (TestServer server = new TestServer(root)) {
            assertTrue(server.plugin.isEnabled());
            assertTrue(server.logged.contains(READY));
            assertTrue(server.logged.stream().anyMatch(s -> s.startsWith("[Redline] Redline env: Paper 1.21.4 · Java ")));
            World world = Bukkit.getWorld("world");
            // Spawns two zombies at the same spot, only one tagged through Bench.tag, so the sweep
            // can be shown to choose by tag alone.
            Entity leftover = world.spawnEntity(new Location(world, 0, 70, 0), EntityType.ZOMBIE);
            Bench.tag(server.plugin, leftover);
            world.spawnEntity(new Location(world, 0, 70, 0), EntityType.ZOMBIE);

            // The sweep runs on the first tick, so nothing has been removed before this call.
            server.host.tick();

            // Of the two zombies, only the untagged one is left.
            assertEquals(1, world.getEntities().size(), "only the tagged entity goes");
            assertTrue(server.logged.contains("[Redline] Removed 1 benchmark entities left by an earlier run."));
        }
    }

    @Test
    void unsupportedVersionIsRefusedAndDisabled() throws Exception {
        // A version outside 1.21.x must leave the plugin disabled and name the supported range in
        // the log.
        try (TestServer server = new TestServer(root, "1.20.6-R0.1-SNAPSHOT")) {
            assertFalse(server.plugin.isEnabled());
            assertTrue(server.logged.stream().anyMatch(s -> s.startsWith("[Redline] Redline is not running on this server. "
                    + "Redline supports Minecraft 1.21.x and this server is 1.20.6.")));
            assertFalse(server.logged.contains(READY));
        }
    }

    @Test
    void helpForNoAndUnknownSubcommands() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.command("redline");
            server.command("redline foo");
            List<String> usage = List.of("Redline: /redline <run|status|cancel|env|upload>",
                    "  run     benchmark this server (no players may be online)",
                    "  upload  show what a shareable report would contain; sends nothing");
            // Giving no subcommand and giving an unknown one both print the same three usage
            // lines, which fill said indexes 0 to 2 and then 3 to 5.
            assertEquals(usage, server.said.subList(0, 3));
            assertEquals(usage, server.said.subList(3, 6));
        }
    }

    @Test
    void envDescribesServerAndSpark() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.command("redline env");
            assertEquals(2, server.said.size());
            // Expects view and simulation distance 10 and "plugins 1", since Redline is the only
            // plugin loaded.
            assertTrue(server.said.get(0).matches("Redline env: Paper 1\\.21\\.4 · Java \\d+ · heap max \\d+MB · .* · view 10 · sim 10 · plugins 1"));
            // spark must report at least one collector; [1-9]\d* rules out a count of zero.
            assertTrue(server.said.get(1).matches("spark: .* \\(gc collectors: [1-9]\\d*\\)"), server.said.get(1));
        }
    }

    @Test
    void statusAndCancelWhenIdle() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.command("redline status");
            server.command("redline cancel");
            // With nothing running, these two replies are the only lines said, in this order.
            assertEquals(List.of("Redline: idle.", "Redline: nothing to cancel."), server.said);
        }
    }

    @Test
    void stopSweepsTaggedEntitiesAndReleasesTickets() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // One tick first, so the enable-time sweep has already run; otherwise that sweep, and
            // not the stop, could be what removes the entity.
            server.host.tick();
            World world = Bukkit.getWorld("world");
            Bench.tag(server.plugin, world.spawnEntity(new Location(world, 0, 70, 0), EntityType.ARMOR_STAND));
            // A plugin ticket keeps chunk (3, 3) loaded until the stop releases it.
            world.getChunkAt(3, 3).addPluginChunkTicket(server.plugin);

            server.host.stop();

            assertFalse(server.plugin.isEnabled());
            assertEquals(0, world.getEntities().size());
            assertTrue(server.logged.contains("[Redline] Redline removed 1 benchmark entities on shutdown."));
            // The unload succeeding shows that the stop released the plugin's ticket.
            assertTrue(world.unloadChunk(3, 3, false));
        }
    }
}
