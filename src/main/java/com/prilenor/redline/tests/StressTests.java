/*
 * Defines the stress tests and the fixed order they run in, each behind the StressTest methods
 * name, represents, setupSlice, startMeasure, duringMeasure, metrics and teardown. The first four
 * measure work off the world: chunk generation walks spirals of unexplored chunk coordinates,
 * while the CPU and disk probes run timed work on their own daemon threads and publish results
 * through volatile fields. The in-world tests build a pad a slice at a time in setupSlice,
 * returning false until their structure is complete, then load the server each tick in
 * duringMeasure. Every block an in-world test changes is first handed to its BlockRestore, whose
 * restoreAll in teardown is the counterpart, and holdArea pins the chunks involved with plugin
 * tickets. metrics returns an empty map when a test has nothing it is willing to publish.
 */
package com.prilenor.redline.tests;

import com.prilenor.redline.Bench;
import com.prilenor.redline.StressGeometry;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** The stress test roster, in the order they run. */
public final class StressTests {

    private StressTests() {}

    /**
     * Each call builds new instances, so a caller gets tests whose per-run fields (cursors,
     * counters, spawned lists) start at their initial values.
     */
    public static List<StressTest> all() {
        return List.of(
                // standalone background-work probes first, then the
                // in-world simulations
                new ChunkGeneration(), new ParallelChunkGeneration(),
                new CpuParallel(), new DiskFsync(),
                new EntityAi(), new Hoppers(), new Redstone(), new Explosions());
    }

    /** Adds plugin chunk tickets to a square of chunks so the measurement
     *  cannot depend on player proximity, and idle-unloads cannot evict what
     *  is being measured mid-run. */
    static void holdArea(Plugin plugin, World w, Location centre, int chunkRadius) {
        // Arithmetic shift by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives, so block -1 lands in chunk -1 rather than 0.
        int cx = centre.getBlockX() >> 4;
        int cz = centre.getBlockZ() >> 4;
        // A radius r covers a (2r+1) square, so the radius 3 used by the entity, hopper and
        // redstone tests pins 7x7 = 49 chunks.
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++)
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                Chunk c = w.getChunkAt(cx + dx, cz + dz);
                c.addPluginChunkTicket(plugin);
            }
    }

    // --- chunk generation -----------------------------------------------

    /**
     * Rate of new terrain coming into existence: chunks generated while a
     * slow, human-paced spiral expands into untouched world.
     */
    static final class ChunkGeneration implements StressTest {
        /**
         * At 2 chunks per tick and 20 ticks per second this caps the spiral at about 40 new chunks
         * per second.
         */
        private static final int CHUNKS_PER_TICK = 2;  // slow, human-paced exploration
        /**
         * Bounds the scan when most spiral cells already exist, so one tick never walks an
         * unbounded run of generated chunks.
         */
        private static final int MAX_SCAN_PER_TICK = 96;

        /**
         * Holds every chunk this test loaded, including ones made before counting began, so
         * teardown can unload all of them.
         */
        private final List<Chunk> generated = new ArrayList<>();
        private int cursor;
        private int measured;
        /**
         * False until startMeasure, so chunks generated during setup ticks are loaded and tracked
         * but not counted.
         */
        private boolean counting;

        @Override public String name() { return "chunk-generation"; }
        @Override public String represents() { return "players exploring into new terrain"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            return true; // spiral positions are computed, nothing to build
        }

        @Override
        public void duringMeasure(Plugin plugin, World world, int tick) {
            // Generate up to CHUNKS_PER_TICK fresh chunks per tick, found by
            // walking a spiral, scanning at most MAX_SCAN_PER_TICK cells.
            int made = 0;
            int scanned = 0;
            // Both budgets apply: a tick ends after 2 fresh chunks or 96 spiral cells, whichever
            // comes first; cells skipped as already generated still use up the scan budget.
            while (made < CHUNKS_PER_TICK && scanned < MAX_SCAN_PER_TICK) {
                int[] xz = spiral(cursor++);
                scanned++;
                // The spiral is centred away from chunk 0,0 and 1500 chunks in x from the parallel
                // test's centre, so the two spirals start on different cells.
                int cx = 8250 + xz[0], cz = 6250 + xz[1];
                // skip terrain that already exists: only fresh generation counts
                if (world.isChunkGenerated(cx, cz)) continue;
                // getChunkAt loads the chunk synchronously, generating it here because
                // isChunkGenerated just returned false.
                generated.add(world.getChunkAt(cx, cz));
                // made counts every chunk so the per-tick cap holds during setup too, while
                // measured grows only once counting is on.
                if (counting) measured++;
                made++;
            }
        }

        /** n-th cell of a square spiral around the origin. */
        private static int[] spiral(int n) {
            // Starts at the origin heading in the minus-z direction; the heading turns a quarter
            // each time the walk reaches a corner.
            int x = 0, z = 0, dx = 0, dz = -1;
            for (int i = 0; i < n; i++) {
                // The three tests mark the spiral's corners; tracing it gives n=0 (0,0), 1 (1,0),
                // 2 (1,1), 3 (0,1), 4 (-1,1), 5 (-1,0), so each cell is visited exactly once.
                if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                    int t = dx; dx = -dz; dz = t;
                }
                x += dx; z += dz;
            }
            // Each call walks n steps from the origin, so the cost of a call grows with the cursor
            // rather than staying constant.
            return new int[] {x, z};
        }

        @Override
        public void startMeasure(Plugin plugin, World world) {
            // Resetting measured here drops anything counted in an earlier run; the spiral cursor
            // is left alone so measurement continues outward into fresh cells.
            counting = true;
            measured = 0;
        }

        @Override
        public Map<String, Double> metrics() {
            // A raw count, not a rate; dividing by the measured time is left to whoever reads the
            // metric.
            return Map.of("chunks", (double) measured);
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            // unload what we made, without saving
            for (Chunk c : generated)
                if (c.isLoaded()) world.unloadChunk(c.getX(), c.getZ(), false);
            // Resetting the cursor restarts the spiral at its centre, whose cells are then skipped
            // as already generated by the isChunkGenerated check unless they were removed
            // meanwhile.
            generated.clear();
            cursor = 0;
            measured = 0;
            counting = false;
        }
    }

    /**
     * Measures raw arithmetic throughput on one thread and on all available processors, then the
     * ratio between them, on a background orchestrator thread so the server tick never waits on
     * it.
     */
    static final class CpuParallel implements StressTest {
        private static final long SINGLE_MS = 3000;
        private static final long PARALLEL_MS = 3000;
        private static final long WARMUP_MS = 1500;
        private static final int MAX_THREADS = 32;

        /**
         * Each worker adds its final accumulator here, so the inner loop's result is observably
         * used.
         */
        private volatile double sink;   // defeats dead-code elimination of the loop
        private volatile double singleOpsPerSec;
        private volatile double parallelOpsPerSec;
        private volatile int threadsUsed;
        /**
         * Kept so metrics can wait for the run to finish and teardown can interrupt it.
         */
        private Thread orchestrator;

        @Override public String name() { return "cpu-parallel"; }
        @Override public String represents() { return "CPU available, one thread and all threads"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            return true;
        }

        @Override
        public void startMeasure(Plugin plugin, World world) {
            // Clamped to 1..32: a machine reporting 64 processors is measured with 32 threads, one
            // reporting 0 with 1.
            int procs = Math.min(MAX_THREADS, Math.max(1, Runtime.getRuntime().availableProcessors()));
            threadsUsed = procs;
            // The sequence is warm-up 1.5 s, single 3 s, parallel 3 s, single 1.5 s, so the whole
            // probe takes about 9 s before results exist.
            orchestrator = new Thread(() -> {
                try {
                    // throwaway warm-up pass first
                    burn(1, WARMUP_MS);
                    // The single-thread rate is sampled once before and once after the parallel
                    // run, bracketing it.
                    double first = burn(1, SINGLE_MS);
                    // Published before singleOpsPerSec, so metrics sees parallel without single
                    // for a moment and its zero check then returns nothing.
                    parallelOpsPerSec = burn(procs, PARALLEL_MS);
                    double second = burn(1, WARMUP_MS);
                    // keep the faster single-thread sample, so a brief stall
                    // during one of them does not skew the ratio
                    singleOpsPerSec = Math.max(first, second);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "redline-cpu-probe");
            // Daemon so an unfinished probe cannot keep the JVM alive at shutdown.
            orchestrator.setDaemon(true);
            orchestrator.start();
        }

        /** All workers spin up, rendezvous on the latch so the timing
         *  measures N threads together rather than whoever staggered
         *  first, then each works its own clock for the deadline. */
        private double burn(int n, long millis) throws InterruptedException {
            AtomicLong total = new AtomicLong();
            CountDownLatch go = new CountDownLatch(1);
            List<Thread> workers = new ArrayList<>();
            // Each worker checks this against its own start time, so a worker that wakes late
            // still runs the full duration.
            final long deadlineNanos = millis * 1_000_000;
            for (int i = 0; i < n; i++) {
                Thread t = new Thread(() -> {
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    long ops = 0;
                    double acc = 1.000001;
                    long start = System.nanoTime();
                    // The clock is read only once per 4096 operations, keeping timing overhead out
                    // of the measured loop.
                    while (System.nanoTime() - start < deadlineNanos) {
                        for (int k = 0; k < 4096; k++) {
                            acc = acc * 1.0000001 + 1e-7;  // bounded, never inf/NaN
                            if (acc > 2.0) acc = 1.000001;
                        }
                        ops += 4096;
                    }
                    sink += acc;
                    total.addAndGet(ops);
                }, "redline-cpu-burn-" + i);
                t.setDaemon(true);
                workers.add(t);
                t.start();
            }
            // Wall time starts at the release of the latch, so thread creation and startup are not
            // counted.
            long t0 = System.nanoTime();
            go.countDown();
            for (Thread t : workers) {
                // Waits up to four times the run length per worker; a worker still running after
                // that has not yet added its ops to total.
                t.join(millis * 4);
            }
            // Rate = total ops over elapsed wall time; for example 12 billion ops over 3 s gives
            // 4e9 ops per second.
            double seconds = (System.nanoTime() - t0) / 1e9;
            return seconds > 0 ? total.get() / seconds : 0;
        }

        @Override
        public Map<String, Double> metrics() {
            // Waits at most 2 s; if the roughly 9 s probe is still running, a rate is still zero
            // and nothing is published.
            if (orchestrator != null) {
                try { orchestrator.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            // Both rates are needed for the ratio, and a zero divisor is ruled out here.
            if (singleOpsPerSec <= 0 || parallelOpsPerSec <= 0) return Map.of();
            double speedup = parallelOpsPerSec / singleOpsPerSec;
            // perfectly linear scaling is speedup == threads; anything more
            // than 15% past that cannot be genuine, so publish nothing
            if (speedup > threadsUsed * 1.15) return Map.of();
            return Map.of(
                    "singleThreadMops", singleOpsPerSec / 1e6,
                    "allThreadMops", parallelOpsPerSec / 1e6,
                    "speedup", speedup,
                    "threads", (double) threadsUsed);
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            // Interrupting stops the orchestrator between or during joins; workers already running
            // continue until their own deadline.
            if (orchestrator != null) {
                orchestrator.interrupt();
                orchestrator = null;
            }
        }
    }

    /**
     * Measures how long a 32 KiB write followed by a forced flush to the storage device takes, on
     * a background thread, and reports percentiles of those latencies plus throughput.
     */
    static final class DiskFsync implements StressTest {
        private static final int BLOCK_BYTES = 32 * 1024;  // on the order of a modified region chunk
        private static final int WARMUP_WRITES = 8;
        private static final int MEASURED_WRITES = 48;

        /**
         * Replaced as a whole array only after sorting, so a reader sees either null or the
         * complete sorted result.
         */
        private volatile double[] latenciesMs;  // sorted, measured writes only
        private volatile double mbPerSecond;
        private volatile String failure;
        private Thread worker;
        private Path file;

        @Override public String name() { return "disk-fsync"; }
        @Override public String represents() { return "how long a durable write takes — chunk saving"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            return true;
        }

        @Override
        public void startMeasure(Plugin plugin, World world) {
            // The probe file lives in the plugin's data folder, so it measures the device that
            // folder sits on.
            file = plugin.getDataFolder().toPath().resolve("disk-probe.tmp");
            worker = new Thread(() -> {
                try {
                    Files.createDirectories(file.getParent());
                    byte[] block = new byte[BLOCK_BYTES];
                    // A fixed seed gives identical block content on every run, so runs are
                    // comparable.
                    new Random(0x5EED).nextBytes(block);   // incompressible-ish content
                    double[] out = new double[MEASURED_WRITES];
                    long bytes = 0;
                    long t0 = 0;
                    try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
                        FileDescriptor fd = raf.getFD();
                        // 8 warm-up writes then 48 measured ones, 56 in all; an interrupt check
                        // before each write lets teardown stop the loop early, in which case no
                        // result is published.
                        for (int i = 0; i < WARMUP_WRITES + MEASURED_WRITES; i++) {
                            if (Thread.currentThread().isInterrupted()) return;
                            // touch different offsets so this is not one hot block
                            // staying resident in the page cache
                            raf.seek((long) (i % WARMUP_WRITES) * BLOCK_BYTES);
                            long a = System.nanoTime();
                            raf.write(block);
                            // sync on the descriptor forces the written bytes to the device before
                            // the timer stops, so the latency includes the flush rather than only
                            // the copy into the page cache.
                            fd.sync();
                            long took = System.nanoTime() - a;
                            // Throughput timing starts at the first measured write's start time,
                            // excluding warm-up.
                            if (i == WARMUP_WRITES) t0 = a;
                            if (i >= WARMUP_WRITES) {
                                out[i - WARMUP_WRITES] = took / 1e6;
                                bytes += BLOCK_BYTES;
                            }
                        }
                    }
                    // Elapsed time runs from the first measured write to the end of the loop and
                    // the file close, so 48 writes of 32 KiB (1.5 MiB) over 0.5 s gives 3 MB/s.
                    double seconds = (System.nanoTime() - t0) / 1e9;
                    mbPerSecond = seconds > 0 ? (bytes / 1048576.0) / seconds : 0;
                    // Sorted ascending so the percentiles in metrics are plain index lookups.
                    Arrays.sort(out);
                    latenciesMs = out;
                } catch (Throwable t) {
                    // Any failure leaves latenciesMs unset, so metrics returns an empty map for
                    // that run.
                    failure = t.getClass().getSimpleName();
                }
            }, "redline-disk-probe");
            worker.setDaemon(true);
            worker.start();
        }

        @Override
        public Map<String, Double> metrics() {
            if (worker != null) {
                // Waits up to 20 s for the writes to finish before reading results.
                try { worker.join(20000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            double[] l = latenciesMs;
            // Empty when no run has published latencies, for example after an exception or an
            // interrupted loop.
            if (l == null || l.length == 0) return Map.of();
            // With 48 samples the median is index 24, p95 is index ceil(45.6) - 1 = 45, and max is
            // index 47.
            return Map.of(
                    "fsyncP50Ms", l[l.length / 2],
                    "fsyncP95Ms", l[Math.min(l.length - 1, (int) Math.ceil(l.length * 0.95) - 1)],
                    "fsyncMaxMs", l[l.length - 1],
                    "mbPerSecond", mbPerSecond,
                    "writes", (double) l.length,
                    "blockKB", (double) (BLOCK_BYTES / 1024));
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
            if (file != null) {
                try { Files.deleteIfExists(file); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * How fast the server produces chunks with the async generator kept
     * continuously saturated, so the number is the server's ceiling rather
     * than our walking speed.
     */
    static final class ParallelChunkGeneration implements StressTest {
        // Heap guard: generating chunks faster than the server can save or
        // unload them parks the bytes on the heap; the test must not be the
        // thing causing an OOM.
        private static final double HEAP_STOP_FRACTION = 0.80;
        /**
         * 1536 MiB; a JVM whose maximum heap is below this never queues any chunks for this test.
         */
        private static final long MIN_HEAP_BYTES = 1536L * 1024 * 1024;

        /**
         * Records that the heap guard stopped queuing at least once, so a zero count can be told
         * apart from a slow generator.
         */
        private boolean guardBlocked;

        private static int inFlight() {
            // enough to keep the generator saturated, few enough that the
            // queue cannot eat the heap on a small box
            int procs = Math.max(1, Runtime.getRuntime().availableProcessors());
            // Four requests per processor, clamped to 8..32: 1 processor gives 8, 4 give 16, 16 or
            // more give 32.
            return Math.max(8, Math.min(32, procs * 4));
        }

        /**
         * Requests issued but not yet completed; the callback decrements it, which lets the next
         * tick top the queue back up to the cap.
         */
        private final AtomicInteger outstanding = new AtomicInteger();
        private final AtomicInteger completed = new AtomicInteger();
        private int cursor;
        private int measureTicks;
        private boolean counting;

        @Override public String name() { return "chunk-generation-parallel"; }
        @Override public String represents() { return "players exploring, with the chunk pool saturated"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            return true;
        }

        @Override
        public void startMeasure(Plugin plugin, World world) {
            counting = true;
            completed.set(0);
            measureTicks = 0;
        }

        @Override
        public void duringMeasure(Plugin plugin, World world, int tick) {
            // Counted before the heap check, so ticks the guard blocks still count toward elapsed
            // time and lower the rate.
            if (counting) measureTicks++; // only ticks actually measured
            // Stop queuing while the heap stays past the threshold: the
            // queue is allowed to drain its backlog between ticks instead
            // of growing unbounded.
            if (heapTooFull()) {
                // Returning skips issuing new requests for this tick; requests already in flight
                // still complete and are counted.
                guardBlocked = true;
                return;
            }
            // Each tick refills up to the cap, so the generator always has that many chunks
            // pending while the heap allows.
            int cap = inFlight();
            while (outstanding.get() < cap) {
                int[] xz = spiralAt(cursor++);
                int cx = 9750 + xz[0], cz = 6250 + xz[1];
                // The cursor still advances, so existing chunks are passed over without using a
                // slot.
                if (world.isChunkGenerated(cx, cz)) continue; // already generated: skip
                outstanding.incrementAndGet();
                // The true argument asks for generation if needed; the count happens in the
                // completion callback, not when the request is issued.
                world.getChunkAtAsync(cx, cz, true).thenAccept(c -> {
                    outstanding.decrementAndGet();
                    // A null chunk frees its slot but is not counted.
                    if (c == null) return;
                    if (counting) completed.incrementAndGet();
                    // unload promptly so this stays a rate test, not a memory test
                    world.unloadChunk(c.getX(), c.getZ(), false);
                });
            }
        }

        private static boolean heapTooFull() {
            Runtime rt = Runtime.getRuntime();
            long max = rt.maxMemory();
            if (max <= 0) return false;               // unlimited: nothing to guard
            if (max < MIN_HEAP_BYTES) return true;    // too little headroom to measure safely
            // Used heap is total minus free; with an 8 GiB maximum, queuing stops once more than
            // 6.4 GiB is in use.
            return rt.totalMemory() - rt.freeMemory() > max * HEAP_STOP_FRACTION;
        }

        @Override
        public Map<String, Double> metrics() {
            // Assumes 20 ticks per second: 600 measured ticks are 30 s, so 1200 completed chunks
            // give 40 chunks per second.
            double seconds = measureTicks / 20.0;
            // Nothing is published when no ticks were measured, or when the heap guard blocked and
            // nothing completed, since a zero rate would then describe the guard and not the
            // server.
            if (seconds <= 0 || (completed.get() == 0 && guardBlocked)) return Map.of();
            return Map.of(
                    "chunksPerSecond", completed.get() / seconds,
                    "chunks", (double) completed.get());
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            // Zeroing the counters lets the next run start filling from an empty queue.
            outstanding.set(0);
            completed.set(0);
            guardBlocked = false;
            cursor = 0;
            measureTicks = 0;
            counting = false;
        }

        /** Spiral cell n around the origin. */
        private static int[] spiralAt(int n) {
            int x = 0, z = 0, dx = 0, dz = -1;
            for (int i = 0; i < n; i++) {
                if (x == z || (x < 0 && x == -z) || (x > 0 && x == 1 - z)) {
                    int t = dx; dx = -dz; dz = t;
                }
                x += dx; z += dz;
            }
            return new int[] {x, z};
        }
    }

    // --- entity AI ------------------------------------------------------

    static final class EntityAi implements StressTest {
        /**
         * 300 zombies spawned 20 per tick take 15 setup ticks once the pad is finished.
         */
        private static final int TOTAL = 300;
        private static final int PER_TICK = 20;
        private static final int PAD_RADIUS = 24;

        private final List<Entity> spawned = new ArrayList<>();
        private final BlockRestore restore = new BlockRestore();
        private BuildPad pad;
        private Entity lure;

        @Override public String name() { return "entity-ai"; }
        @Override public String represents() { return "mob farms and crowded areas"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            if (pad == null) {
                // Tickets are added once, when the pad is first created, so the entity area stays
                // loaded for every later setup and measure tick.
                holdArea(plugin, world, BuildPad.on(world, 0, 0), 3);
                // The pad is built over several ticks; each buildSlice call does part of it and
                // returns true when finished, and spawning waits for that.
                pad = new BuildPad(world, StressGeometry.ORIGIN_X, StressGeometry.ORIGIN_Z, PAD_RADIUS, restore);
            }
            // Returning false tells the caller setup is not done yet, so it keeps calling this
            // method.
            if (!pad.buildSlice()) return false;
            if (lure == null) {
                // a marker they all path toward: constant work
                lure = world.spawnEntity(BuildPad.on(world, 0, 0), EntityType.ARMOR_STAND);
                Bench.tag(plugin, lure);
            }
            for (int i = 0; i < PER_TICK && spawned.size() < TOTAL; i++) {
                // spread them on a ring so pathfinding is not a single clump
                double a = spawned.size() * 0.35;
                // The radius cycles 6..17 by index, for example zombie 13 gets angle 4.55 radians
                // at radius 7, so the crowd fills a ring 6 to 17 blocks out.
                double r = 6 + (spawned.size() % 12);
                Location l = BuildPad.on(world, (int) (Math.cos(a) * r), (int) (Math.sin(a) * r));
                Entity e = world.spawnEntity(l, EntityType.ZOMBIE);
                if (e instanceof Mob m) {
                    m.setAware(true);
                    // The armor stand is a living entity, so it can be set as the target every
                    // zombie walks toward.
                    m.setTarget((LivingEntity) lure);
                    // keep them from despawning around a non-player anchor
                    m.setRemoveWhenFarAway(false);
                }
                Bench.tag(plugin, e);
                spawned.add(e);
            }
            // Setup is complete only once all 300 exist.
            return spawned.size() >= TOTAL;
        }

        @Override
        public void duringMeasure(Plugin plugin, World world, int tick) {
            // Runs once every 20 ticks, keeping the scan over 300 mobs off most ticks.
            if (tick % 20 == 0 && lure instanceof LivingEntity le) {
                // re-acquire: a mob that lost its target stops doing the work
                for (Entity e : spawned)
                    if (e instanceof Mob m && m.isValid() && m.getTarget() == null)
                        m.setTarget(le);
            }
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            // Removes every spawned zombie before the pad is restored, so none are left on the
            // terrain afterwards.
            spawned.forEach(Entity::remove);
            spawned.clear();
            if (lure != null) {
                lure.remove();
                lure = null;
            }
            // Undoes every block change recorded during pad building.
            restore.restoreAll();
            pad = null;
            release(plugin, world);
        }
    }

    // --- hoppers ---------------------------------------------------------

    static final class Hoppers implements StressTest {
        /**
         * 49 x 49 = 2401 hoppers, each with a chest beneath it.
         */
        private static final int GRID = 49, COUNT = GRID * GRID;
        /**
         * At 120 per tick the grid takes 21 setup ticks: 20 full ticks place 2400 and the last
         * places one.
         */
        private static final int PER_TICK = 120;
        private static final int PAD_RADIUS = 28;

        private final List<Block> placed = new ArrayList<>();
        private final BlockRestore restore = new BlockRestore();
        private BuildPad pad;
        private int built;

        @Override public String name() { return "hoppers"; }
        @Override public String represents() { return "storage and item-sorting systems"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            Location base = BuildPad.on(world, 200, 0);
            if (pad == null) {
                holdArea(plugin, world, base, 3);
                pad = new BuildPad(world, base.getBlockX(), base.getBlockZ(), PAD_RADIUS, restore);
            }
            if (!pad.buildSlice()) return false;
            for (int i = 0; i < PER_TICK && built < COUNT; i++) {
                // Fills row by row: hopper 50 is row 1, column 1.
                int row = built / GRID, col = built % GRID;
                // Subtracting GRID / 2 (24) centres the grid, so columns and rows span -24..+24
                // around the base; hoppers sit 2 above base height and chests 1 above.
                Block b = world.getBlockAt(
                        base.getBlockX() - GRID / 2 + col, base.getBlockY() + 2,
                        base.getBlockZ() - GRID / 2 + row);
                restore.remember(b);
                // Placed without physics updates, so building the grid triggers no neighbour
                // updates.
                b.setType(Material.HOPPER, false);
                // a chest under each one to receive, and stock in the
                // hopper so transfers are actually happening
                Block below = b.getRelative(BlockFace.DOWN);
                restore.remember(below);
                below.setType(Material.CHEST, false);
                // The non-snapshot state reads the live block, so the cobblestone goes into the
                // placed hopper itself.
                if (b.getState(false) instanceof Hopper h)
                    h.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 64));
                placed.add(b);
                built++;
            }
            // Setup completes once all 2401 are placed.
            return built >= COUNT;
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            // empty them before the blocks go, so nothing drops
            for (Block b : placed) {
                // Runs before restoreAll replaces the blocks.
                if (b.getState() instanceof Hopper h) h.getInventory().clear();
            }
            placed.clear();
            restore.restoreAll();
            pad = null;
            built = 0;
            release(plugin, world);
        }
    }

    // --- redstone --------------------------------------------------------

    static final class Redstone implements StressTest {
        /**
         * 24 lines of 16 wire each, built 4 lines per tick, so setup takes 6 ticks after the pad.
         */
        private static final int LINES = 24, LEN = 16;
        private static final int PAD_RADIUS = 28;

        private final List<Block> sources = new ArrayList<>();
        private final BlockRestore restore = new BlockRestore();
        private BuildPad pad;
        private int built;

        @Override public String name() { return "redstone"; }
        @Override public String represents() { return "farms, clocks and contraptions"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            Location base = BuildPad.on(world, -200, 0);
            if (pad == null) {
                holdArea(plugin, world, base, 3);
                pad = new BuildPad(world, base.getBlockX(), base.getBlockZ(), PAD_RADIUS, restore);
            }
            if (!pad.buildSlice()) return false;
            // budget++ is only evaluated while lines remain, so it counts lines built this tick
            // and stops at 4.
            for (int budget = 0; built < LINES && budget++ < 4; ) {
                int row = built;
                for (int i = 0; i < LEN; i++) {
                    // Stone floor at base height carrying wire one block above it, running in
                    // plus-x for 16 blocks per row.
                    Block floor = world.getBlockAt(base.getBlockX() + i, base.getBlockY(),
                            base.getBlockZ() + row);
                    restore.remember(floor);
                    floor.setType(Material.STONE, false);
                    Block wire = floor.getRelative(BlockFace.UP);
                    restore.remember(wire);
                    wire.setType(Material.REDSTONE_WIRE, false);
                }
                // The source sits just before each line's first wire, at the wire's height, so a
                // redstone block there powers the whole line.
                Block src = world.getBlockAt(base.getBlockX() - 1, base.getBlockY() + 1,
                        base.getBlockZ() + row);
                restore.remember(src);
                // Starts as air so each line is unpowered until measurement toggles it.
                src.setType(Material.AIR, false);
                sources.add(src);
                built++;
            }
            return built >= LINES;
        }

        @Override
        public void duringMeasure(Plugin plugin, World world, int tick) {
            // toggle every two ticks: a steady-on line does no repeated
            // work, the thing being measured is propagation arriving and
            // leaving
            boolean on = (tick % 4) < 2;
            // Physics is applied here, unlike during setup, so every toggle propagates through all
            // 24 lines of wire.
            for (Block s : sources) s.setType(on ? Material.REDSTONE_BLOCK : Material.AIR, true);
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            sources.clear();
            restore.restoreAll();
            pad = null;
            built = 0;
            release(plugin, world);
        }
    }

    // --- explosions ------------------------------------------------------

    static final class Explosions implements StressTest {
        /**
         * At 10 blasts every 10 ticks this fires 20 explosions per second.
         */
        private static final int VOLLEY_EVERY = 10; // every half second
        private static final int PER_VOLLEY = 10;
        private static final int PAD_RADIUS = 20;
        /** Depth of the solid stone subfloor under the pad, so blasts have
         *  terrain to destroy. */
        private static final int SUBFLOOR_DEPTH = 20;

        /** Spacing between blast points. */
        private static final int SPACING = 4;
        private static final int POINTS = 7; // 7x7 grid of blast points

        /** Each pass over the pattern fires this many blocks lower, into
         *  terrain not yet destroyed. */
        private static final int PASS_DROP = 2;

        /** Subfloor blocks placed per setup tick. */
        private static final int BLOCKS_PER_TICK = 700;

        private final BlockRestore restore = new BlockRestore();
        private BuildPad pad;
        private int cursor; // blocks of subfloor placed so far
        private int fired;  // blasts fired so far; picks the point and the depth

        @Override public String name() { return "explosions"; }
        @Override public String represents() { return "TNT, creepers and mining"; }

        @Override
        public boolean setupSlice(Plugin plugin, World world, int tick) {
            Location base = BuildPad.on(world, 0, 200);
            if (pad == null) {
                holdArea(plugin, world, base, 2);
                pad = new BuildPad(world, base.getBlockX(), base.getBlockZ(), PAD_RADIUS, restore);
            }
            if (!pad.buildSlice()) return false;
            return fillSubfloor(world, base);
        }

        /** Places up to BLOCKS_PER_TICK subfloor blocks, layer by layer
         *  downward; true once the whole subfloor is in place. */
        private boolean fillSubfloor(World world, Location base) {
            // A 41-block side gives 1681 blocks per layer and 33,620 over 20 layers, which at 700
            // per tick takes 49 setup ticks.
            int side = (PAD_RADIUS * 2 + 1), total = side * side * SUBFLOOR_DEPTH;
            // end is capped at total so the final tick places only the remaining 20 blocks.
            int end = Math.min(total, cursor + BLOCKS_PER_TICK);
            while (cursor < end) {
                // Layer 0 is y=98 and each layer goes one lower, down to y=79; within a layer, rem
                // walks x first, then z.
                int layer = cursor / (side * side);
                int rem = cursor % (side * side);
                Block b = world.getBlockAt(base.getBlockX() - PAD_RADIUS + (rem % side),
                        98 - layer, base.getBlockZ() - PAD_RADIUS + (rem / side));
                restore.remember(b);
                b.setType(Material.STONE, false);
                cursor++;
            }
            return cursor >= total;
        }

        @Override
        public void startMeasure(Plugin plugin, World world) {
            fired = 0;
        }

        @Override
        public void duringMeasure(Plugin plugin, World world, int tick) {
            if (tick % VOLLEY_EVERY != 0) return;
            // inset is 12, so blast offsets run -12, -8, ..., 12 in both axes, centring the 7x7
            // grid on the pad.
            int inset = (POINTS - 1) * SPACING / 2;
            for (int i = 0; i < PER_VOLLEY; i++) {
                // The 49 points are visited in order, then repeat; with 10 per volley one pass
                // takes 4.9 volleys.
                int point = fired % (POINTS * POINTS);
                int gx = point % POINTS, gz = point / POINTS;
                int dx = gx * SPACING - inset, dz = gz * SPACING - inset;
                // Each full pass fires 2 blocks lower: blast 55 is point 6 (dx 12, dz -12) in pass
                // 1, so y = 99.
                int y = 101 - (fired / (POINTS * POINTS)) * PASS_DROP;
                // power 4, no fire, breaking blocks
                Location at = BuildPad.on(world, dx, 200 + dz);
                // Power 4 with setFire false and breakBlocks true, so blasts destroy subfloor
                // blocks.
                world.createExplosion(new Location(world, at.getX(), y, at.getZ()),
                        4f, false, true);
                fired++;
            }
        }

        @Override
        public void teardown(Plugin plugin, World world) {
            // Puts back the pad and subfloor blocks that were recorded, including those the blasts
            // destroyed.
            restore.restoreAll();
            pad = null;
            cursor = 0;
            fired = 0;
            release(plugin, world);
        }
    }
}
