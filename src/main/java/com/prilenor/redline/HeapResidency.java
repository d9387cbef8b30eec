package com.prilenor.redline;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Live-heap residency curve for a fully loaded server.
 *
 * <p>Loads a square of chunks around chunk (6250, 6250) with a plugin chunk ticket, sampling live heap
 * as it fills. Continued until live heap crosses 85% of the maximum heap or the whole square has been
 * loaded.
 */
public final class HeapResidency {

    private static final int PER_TICK = 40;
    private static final int UNLOAD_PER_TICK = 25;
    /** Sample the heap every this many newly‑loaded chunks. */
    private static final int CHECKPOINT_CHUNKS = 160;

    /** Stop once live heap has reached this percentage of the maximum heap. */
    private static final double STOP_AT_HEAP_PERCENT = 85.0;
    /** Multiplier used when expressing chunks as players. */
    private static final double PLAYER_OVERLAP = 3.0;
    /**
     * Not read anywhere in this class.
     */
    private static final double MIN_SIGNAL_FRACTION = 0.03;

    private final Plugin plugin;
    private final World world;
    private final int arenaRadius;
    private final int targetChunks;

    /**
     * -1 means not measured yet; the world and capacity figures below treat it as unusable.
     */
    private long baselineLiveBytes = -1;   // live heap before any chunks loaded (idle server)
    private long finalLiveBytes = -1;      // live heap after loading

    private int cursor;                    // chunks loaded so far in this attempt
    private int unloadCursor;
    private int lastCheckpoint;            // cursor at last sample
    private boolean heapFilled;
    /** (chunks loaded, live bytes) checkpoints forming the residency curve. */
    private final List<long[]> checkpoints = new ArrayList<>();
    private long liveHalfRangeBytes;

    public HeapResidency(Plugin plugin, World world, int arenaRadiusChunks) {
        this.plugin = plugin;
        this.world = world;
        this.arenaRadius = arenaRadiusChunks;
        // Side length 2r+1, e.g. radius 10 gives 21 x 21 = 441 chunks.
        this.targetChunks = (arenaRadiusChunks * 2 + 1) * (arenaRadiusChunks * 2 + 1);
    }

    // -------------------------------------------------------------- control

    /** @return true once every chunk in the region has been unloaded. */
    public boolean unloadSlice() {
        int side = arenaRadius * 2 + 1;
        // Same square and row-major order as buildSlice, so unloadCursor walks the same chunks
        // that were loaded.
        int cx0 = 6250 - arenaRadius, cz0 = 6250 - arenaRadius;
        int end = Math.min(targetChunks, unloadCursor + UNLOAD_PER_TICK);
        while (unloadCursor < end) {
            // Unloading does not remove the plugin tickets; release clears those.
            world.unloadChunk(cx0 + (unloadCursor % side), cz0 + (unloadCursor / side), true);
            unloadCursor++;
        }
        return unloadCursor >= targetChunks;
    }

    public int chunksHeld() {
        return cursor;
    }

    /** Take the idle-server baseline and start a fresh curve from it. */
    public void takeBaseline() {
        forceCollection();
        baselineLiveBytes = liveBytes();
        checkpoints.clear();
        if (baselineLiveBytes > 0) checkpoints.add(new long[]{0, baselineLiveBytes});
    }

    // ----------------------------------------------------------------- build

    /**
     * Load one slice of the region and sample the heap when due.
     *
     * @return true when loading is done — the whole region is held, or the heap crossed the 85% stop.
     */
    public boolean buildSlice() {
        int side = arenaRadius * 2 + 1;
        int cx0 = 6250 - arenaRadius, cz0 = 6250 - arenaRadius;

        for (int i = 0; i < PER_TICK && cursor < targetChunks; i++) {
            // Row-major walk: cursor 0 is the corner (cx0, cz0), and cursor 'side' starts the next
            // row in z.
            Chunk c = world.getChunkAt(cx0 + (cursor % side), cz0 + (cursor / side));
            c.addPluginChunkTicket(plugin);
            cursor++;
        }
        // Returns before any sample once the region is full, so the last checkpoint can be up to
        // 159 chunks short of targetChunks.
        if (cursor >= targetChunks) return true; // whole region resident

        // Checkpoint on the residency curve.
        if (cursor - lastCheckpoint < CHECKPOINT_CHUNKS) return false;
        lastCheckpoint = cursor;

        forceCollection();
        long live = liveBytes();
        long max = Runtime.getRuntime().maxMemory();
        // Failed reads (-1) are left out of the curve rather than stored as points.
        if (live > 0) checkpoints.add(new long[]{cursor, live});

        if (live > 0 && max > 0 && (live * 100.0 / max) >= STOP_AT_HEAP_PERCENT) {
            heapFilled = true;
            return true; // stop before OOM/instability
        }
        return false;
    }

    public boolean heapFilled() {
        return heapFilled;
    }

    /**
     * Bytes of live heap per resident chunk — the least-squares slope of the live-heap curve against
     * chunks loaded.
     *
     * @return bytes per chunk, or -1 if the fit has too few points or has no positive slope.
     */
    public double bytesPerChunk() {
        // The baseline counts as a point, so at least two load checkpoints are needed as well.
        if (checkpoints.size() < 3) return -1;
        double n = checkpoints.size();
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (long[] p : checkpoints) {
            sx += p[0];
            sy += p[1];
            sxx += (double) p[0] * p[0];
            sxy += (double) p[0] * p[1];
        }
        double denom = n * sxx - sx * sx;
        // Zero only when every checkpoint shares the same chunk count.
        if (denom == 0) return -1;
        double slope = (n * sxy - sx * sy) / denom;
        // A flat or falling curve, such as when GC noise swamps growth, reports as no result.
        return slope > 0 ? slope : -1;
    }

    /**
     * Coefficient of determination for the curve above.
     *
     * @return R², or -1 when there is no fit or the points have no spread.
     */
    public double bytesPerChunkR2() {
        double slope = bytesPerChunk();
        if (slope < 0) return -1;
        double n = checkpoints.size();
        double sx = 0, sy = 0;
        for (long[] p : checkpoints) {
            sx += p[0];
            sy += p[1];
        }
        double mx = sx / n, my = sy / n;
        double intercept = my - slope * mx;
        double ssTot = 0, ssRes = 0;
        for (long[] p : checkpoints) {
            double pred = intercept + slope * p[0];
            ssTot += (p[1] - my) * (p[1] - my);
            ssRes += (p[1] - pred) * (p[1] - pred);
        }
        return ssTot == 0 ? -1 : 1.0 - ssRes / ssTot;
    }

    /**
     * Chunks this hardware can hold before the heap fills to the 85% stop, scaled linearly from the
     * chunks held and the final heap percentage.
     *
     * @return the estimated capacity, or -1 when there is no usable reading.
     */
    public long capacityChunks() {
        double pct = finalHeapPercent();
        // Depends on finish() having set finalLiveBytes; before that pct is NaN and this returns
        // -1.
        if (cursor <= 0 || pct <= 0 || Double.isNaN(pct)) return -1;
        // Under 1% the scale factor would be huge, so such readings are rejected.
        if (pct < 1) return -1;
        // Example: 2000 chunks at 34% heap scale by 85/34 = 2.5, giving 5000 chunks.
        double scale = STOP_AT_HEAP_PERCENT / pct;
        // When the heap is already at or past the stop, the chunks actually held are the capacity.
        return scale <= 1 ? cursor : (long) (cursor * scale);
    }

    /** How many checkpoints the curve holds. */
    public int checkpointCount() {
        return checkpoints.size();
    }

    // ------------------------------------------------------------- results

    /**
     * Read the final live heap: the mean of up to three post-collection reads, with half their range
     * kept as the spread.
     */
    public void finish() {
        int n = 0;
        long sum = 0, lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
        for (int i = 0; i < 3; i++) {
            forceCollection();
            long v = liveBytes();
            // Reads that fail are skipped, so the mean can rest on fewer than three values.
            if (v > 0) { lo = Math.min(lo, v); hi = Math.max(hi, v); sum += v; n++; }
        }
        if (n == 0) { finalLiveBytes = -1; return; }
        finalLiveBytes = sum / n;
        liveHalfRangeBytes = (hi - lo) / 2;
    }

    public long baselineLiveBytes() {
        return baselineLiveBytes;
    }

    public long finalLiveBytes() {
        return finalLiveBytes;
    }

    /** Live heap the loaded world added on top of the idle baseline. */
    public long worldLiveBytes() {
        if (finalLiveBytes < 0 || baselineLiveBytes < 0) return -1;
        // Clamped so that a collection freeing more than the world added never gives a negative
        // size.
        return Math.max(0, finalLiveBytes - baselineLiveBytes);
    }

    public double finalHeapPercent() {
        long max = Runtime.getRuntime().maxMemory();
        return finalLiveBytes > 0 && max > 0 ? finalLiveBytes * 100.0 / max : Double.NaN;
    }

    public long liveHalfRangeBytes() {
        return liveHalfRangeBytes;
    }

    /** Requests two collections in a row. */
    private static void forceCollection() {
        // System.gc is only a request, which the JVM may ignore, for example under
        // -XX:+DisableExplicitGC.
        System.gc();
        System.gc();
    }

    /**
     * Live heap, not committed heap: the bytes the heap pools held after their last collection.
     *
     * @return live bytes, or -1 when unavailable.
     */
    public static long liveBytes() {
        // Sum post-collection usage across all heap pools; non-heap pools (code cache, metaspace) are
        // excluded.
        try {
            long live = 0;
            for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
                if (pool.getType() != MemoryType.HEAP) continue;
                // Collection usage is what the pool held after its last GC, so it only matches the
                // calls above when those calls really triggered a collection.
                MemoryUsage u = pool.getCollectionUsage();
                if (u != null && u.getUsed() > 0) live += u.getUsed();
            }
            return live > 0 ? live : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Chunks expressed as a number of players at the given view distance. */
    public static double chunksAsPlayers(int chunks, int viewDistance) {
        int perPlayer = (viewDistance * 2 + 1) * (viewDistance * 2 + 1);
        // Example: view distance 10 gives 441 chunks per player, so 441 chunks count as 3 players
        // under the overlap factor of 3.
        return perPlayer <= 0 ? Double.NaN : chunks * PLAYER_OVERLAP / perPlayer;
    }

    // ------------------------------------------------------------ lifecycle

    public void release() {
        try {
            if (plugin.isEnabled()) world.removePluginChunkTickets(plugin);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // tickets cannot be removed at this point
        }
        // Resetting the cursors lets the same instance build again from the region's corner; the
        // checkpoints and baseline are kept.
        cursor = 0;
        unloadCursor = 0;
        lastCheckpoint = 0;
    }

    public int targetChunks() {
        return targetChunks;
    }
}
