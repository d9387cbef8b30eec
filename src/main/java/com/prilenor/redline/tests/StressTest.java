package com.prilenor.redline.tests;

import java.util.Map;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * A benchmark that sets up a load in a world, is measured, and is torn down again.
 */
public interface StressTest {

    /** Short key, used to start it. */
    String name();

    /** One line on what this measures. */
    String represents();

    /**
     * Build the next slice of what this test needs.
     *
     * @return {@code true} once setup is complete
     */
    boolean setupSlice(Plugin plugin, World world, int slice);

    /** Called during measurement; does nothing by default. */
    default void duringMeasure(Plugin plugin, World world, int tick) {}

    /** Called once before measurement starts; does nothing by default. */
    default void startMeasure(Plugin plugin, World world) {}

    /** Custom numbers keyed by short metric name; empty by default. */
    default Map<String, Double> metrics() {
        return Map.of();
    }

    /** Undo {@link #setupSlice}. */
    void teardown(Plugin plugin, World world);

    /**
     * Release every chunk ticket this plugin holds in the world, so the server is free to unload the area.
     */
    default void release(Plugin plugin, World world) {
        // These two exceptions are swallowed so that release can be called more than once, or
        // while shutting down, without failing teardown.
        try {
            // A disabled plugin may not touch chunk tickets, so the call is skipped.
            if (plugin.isEnabled()) {
                world.removePluginChunkTickets(plugin);
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // nothing left to release
        }
    }
}
