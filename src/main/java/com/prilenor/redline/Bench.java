package com.prilenor.redline;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Every entity this plugin creates is tagged, and is removed by that tag. So anything an earlier
 * run left behind is swept by the next run before it starts, and teardown sweeps again after.
 */
public final class Bench {

    /**
     * Tag key, scoped to the plugin's namespace, so another plugin's "spawned" tag never matches.
     */
    private static final String KEY = "spawned";

    private Bench() {
    }

    private static NamespacedKey key(Plugin plugin) {
        return new NamespacedKey(plugin, KEY);
    }

    public static void tag(Plugin plugin, Entity e) {
        try {
            // Any failure is swallowed, so an untagged entity is possible; sweep cannot find or
            // remove it.
            e.getPersistentDataContainer().set(key(plugin), PersistentDataType.BYTE, (byte) 1);
        } catch (Throwable ignored) {
            // Tagging is best effort.
        }
    }

    public static boolean isOurs(Plugin plugin, Entity e) {
        try {
            // Only presence is checked, never the stored byte. An error counts as not ours, so a
            // failed read leaves the entity in place.
            return e.getPersistentDataContainer().has(key(plugin), PersistentDataType.BYTE);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Remove every entity this plugin tagged in the given world; returns how many were removed. */
    public static int sweep(Plugin plugin, World world) {
        // Null worlds count as zero removed, so sweepAll can add the result unconditionally.
        if (world == null) return 0;
        int removed = 0;
        try {
            for (Entity e : world.getEntities()) {
                if (isOurs(plugin, e)) {
                    e.remove();
                    removed++;
                }
            }
        } catch (Throwable ignored) {
            // Iterating entities can throw mid-tick; the next sweep catches what this one missed.
        }
        // On a mid-loop failure this is the partial count: entities already removed stay removed.
        return removed;
    }

    public static int sweepAll(Plugin plugin) {
        int removed = 0;
        for (World w : Bukkit.getWorlds()) removed += sweep(plugin, w);
        return removed;
    }
}
