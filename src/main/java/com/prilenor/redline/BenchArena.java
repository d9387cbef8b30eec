package com.prilenor.redline;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * A square block of chunks far from spawn, pre-generated a few at a time, against which heap
 * residency is measured. Teardown releases the plugin's chunk tickets in the world.
 */
public final class BenchArena {

    /**
     * Radius 18 gives a square 37 chunks on a side, 1369 chunks in all.
     */
    private static final int ARENA_CHUNK_RADIUS = 18;
    /**
     * Caps outstanding async requests so pre-generation never queues the whole arena at once.
     */
    private static final int PREGEN_IN_FLIGHT = 8;

    private final Plugin plugin;
    private final World world;

    private int pregenCursor;
    /**
     * Negative means pregenerateSlice has not run yet; pregenPercent reports 0 until then.
     */
    private int pregenTotal = -1;
    private final AtomicInteger pregenDone = new AtomicInteger();
    private final AtomicInteger pregenInFlight = new AtomicInteger();

    public BenchArena(Plugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;
    }

    public static int radius() {
        return ARENA_CHUNK_RADIUS;
    }

    public static int chunks() {
        int d = 2 * ARENA_CHUNK_RADIUS + 1;
        return d * d;
    }

    /** Called once per tick; keeps at most PREGEN_IN_FLIGHT chunk requests outstanding. */
    public boolean pregenerateSlice() {
        final int side = 2 * ARENA_CHUNK_RADIUS + 1;
        // Set lazily on the first slice, equal to chunks(): 37 * 37 = 1369.
        if (pregenTotal < 0) pregenTotal = side * side;
        final int cx0 = 6_250 - ARENA_CHUNK_RADIUS, cz0 = 6_250 - ARENA_CHUNK_RADIUS;   // centred on chunk 6250, far from spawn
        // pregenCursor is read and written on the tick thread only; the two counters are atomic
        // because completions may run elsewhere.
        while (pregenCursor < pregenTotal && pregenInFlight.get() < PREGEN_IN_FLIGHT) {
            // Row-major walk: cursor 38 with side 37 is column 1, row 1 of the square.
            int cx = cx0 + (pregenCursor % side);
            int cz = cz0 + (pregenCursor / side);
            pregenCursor++;
            pregenInFlight.incrementAndGet();
            world.getChunkAtAsync(cx, cz, true).whenComplete((c, err) -> {
                // Failed loads count as done too, so one error cannot stall the arena; done means
                // answered, not generated.
                pregenInFlight.decrementAndGet();
                pregenDone.incrementAndGet();
            });
        }
        // True only once every request has completed, not merely been issued.
        return pregenDone.get() >= pregenTotal;
    }

    public int pregenPercent() {
        // Widened to long before multiplying; integer division rounds down, so 1368 of 1369 shows
        // 99.
        return pregenTotal <= 0 ? 0 : (int) (100L * pregenDone.get() / pregenTotal);
    }

    public void teardown() {
        try {
            // Releasing tickets from a disabled plugin is skipped; the exceptions caught mean
            // there is nothing to release.
            if (plugin.isEnabled()) world.removePluginChunkTickets(plugin);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // Nothing left to release.
        }
    }
}
