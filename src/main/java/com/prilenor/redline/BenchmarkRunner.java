/*
 * Runs a one-shot benchmark on the server's main thread. start() checks that no players are
 * online, creates a dedicated quiet world, suspends auto-save and schedules tick() to run every
 * tick. tick() dispatches on a single State field and a ticksInPhase counter, and transition()
 * resets that counter, so each "ticksInPhase == 1" test marks a phase's first tick. Results
 * collect in one RunData object that the diagnosis and the JSON report read. finish(), abort() and
 * cancel() each stop the guard, cancel the timer and call cleanup(), which restores auto-save,
 * tears down any live test, profiler or arena, and removes tagged entities.
 */
package com.prilenor.redline;

import com.prilenor.redline.tests.StressTest;
import com.prilenor.redline.tests.StressTests;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The state machine that walks the phases.
 *
 * <p>The order:
 * <ol>
 *   <li>Warm-up - chunks generated away from the arena and unloaded again.</li>
 *   <li>Baseline phase - the world exists but nothing has been spawned. Every test is reported
 *       against the baseline median.</li>
 *   <li>Plugin scan - which plugins cost tick time while idle.</li>
 *   <li>One test at a time: setup, a warm window, the measured window, teardown and a settle.</li>
 *   <li>Heap residency - pre-generate the arena, hold it resident and scale a capacity figure
 *       from it. Done last: it is the thing that fills the heap.</li>
 * </ol>
 */
public final class BenchmarkRunner {

    /** Ticks to wait after a test's teardown before the next one starts. */
    private static final int SETTLE_TICKS = 60;

    /** Minimum warm-up before the baseline is measured. */
    private static final int WARMUP_TICKS = 200;

    /** Length of the baseline and of every measured window. */
    private static final int SAMPLE_TICKS = 200;
    /** Length of the idle plugin scan. */
    private static final int PLUGIN_SCAN_TICKS = 400;
    /** A test whose setup takes longer than this (30s) is skipped. */
    private static final int SETUP_CAP_TICKS = 600;
    /** Budget for pre-generating the arena (240s); past it, heap residency is skipped. */
    private static final int PREGEN_CAP_TICKS = 4800;
    /** Ticks the workload runs before its measured window opens; their p95 is kept as warmP95. */
    private static final int WARM_TICKS = 60;

    private final Plugin plugin;
    private final CommandSender sender;
    /**
     * One sampler serves the baseline, warm and measured windows. Each phase starts it on its
     * first tick and stops it at its end, so only one window is open at a time.
     */
    private final TickSampler sampler;
    private final RunData data = new RunData();
    /**
     * Opened and closed around each MEASURE window and summed across tests, then stored under
     * "load".
     */
    private final ResourceProbe.Accumulator loadResources = new ResourceProbe.Accumulator();
    /**
     * Checked at the top of every tick before any phase work; a true result aborts the run with
     * the guard's reason.
     */
    private final SafetyGuard guard;

    /**
     * Wall-clock start of the current measured window. For 200 ticks at a full 20 TPS the recorded
     * seconds come to about 10.0; slow ticks make it longer.
     */
    private long measureStartNanos;

    /**
     * Sum of completed measured windows, e.g. five finished tests give 1000.
     */
    private int loadTicks;

    /**
     * Null until start() schedules the timer, which is why every stop path checks it.
     */
    private BukkitTask driver;
    private World world;

    /**
     * A copy taken at start, so phaseIndex walks a list that does not change during the run.
     */
    private List<StressTest> queue;
    /**
     * Set only from SETUP through SETTLE. startArena() and cleanup() null it, so a finished test
     * is not torn down a second time.
     */
    private StressTest current;
    /**
     * Non-null from startArena() until cleanup(), or until pre-generation runs past its budget.
     */
    private BenchArena arena;
    /**
     * Exists only from the end of pre-generation until its figures are recorded and it is
     * released.
     */
    private HeapResidency residency;
    private PluginProfiler profiler;
    /**
     * Taken when warm-up ends and paired with a snapshot taken when the baseline ends.
     */
    private ResourceProbe.Snapshot baselineOpen;

    /** Per-world auto-save state captured at run start, restored at {@code cleanup()}. */
    private final Map<String, Boolean> autoSaveWas = new HashMap<>();

    /** Chunks generated during warm-up, unloaded again before the baseline. */
    private final List<Chunk> warmupChunks = new ArrayList<>();
    /**
     * Incremented after the request is issued, so a callback that completes synchronously may
     * briefly drive it to -1; it is read only after the increment.
     */
    private final AtomicInteger warmupGenInFlight = new AtomicInteger();
    /**
     * Counts requests sent, and doubles as the index n that places each warm-up chunk on a 13 by
     * 13 grid.
     */
    private int warmupGenIssued;
    /**
     * 169 warm-up chunks.
     */
    private static final int WARMUP_GEN_CHUNKS = 13 * 13;
    /**
     * Lets finish() explain why residency figures are absent.
     */
    private boolean arenaSkipped;

    /**
     * Starts at -1 so the first nextTest() call selects queue index 0.
     */
    private int phaseIndex = -1;
    /**
     * Incremented before dispatch, so a phase's first tick sees 1 and a phase of N ticks ends when
     * it reaches N.
     */
    private int ticksInPhase;

    private State state = State.IDLE;
    /**
     * True from a successful start() until finish(), abort() or cancel(). abort() and cancel()
     * return early when it is false, so a second call does nothing.
     */
    private boolean running;
    private Path reportPath;

    /**
     * IDLE and DONE fall to the empty default branch, so a stray tick in either state does
     * nothing.
     */
    private enum State {
        IDLE, WARMUP, BASELINE, PLUGIN_SCAN, SETUP, WARM, MEASURE, TEARDOWN, SETTLE,
        ARENA_PREGEN, RESIDENCY_UNLOAD, RESIDENCY_BUILD, RESIDENCY_SETTLE,
        DONE
    }

    /**
     * Nothing runs and no world exists until start() is called.
     */
    public BenchmarkRunner(Plugin plugin, CommandSender sender) {
        this.plugin = plugin;
        this.sender = sender;
        this.sampler = new TickSampler(plugin);
        this.guard = new SafetyGuard(plugin);
    }

    public boolean isRunning() {
        return running;
    }

    public RunData data() {
        return data;
    }

    public Path reportPath() {
        return reportPath;
    }

    /** One-line summary of the current phase. */
    public String status() {
        // Reads like "MEASURE · name (37 ticks, 95s elapsed, 48ms/tick)" while running.
        return running
                ? state + (current != null ? " · " + current.name() : "")
                + " (" + ticksInPhase + " ticks, " + (guard.elapsedMs() / 1000L) + "s elapsed"
                + ", " + String.format("%.0fms/tick", guard.meanTickMs()) + ")"
                : "idle";
    }

    // --- orchestration --------------------------------------------------------------------

    public void start() {
        // Any single online player blocks the run.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            msg("Refusing to run: " + Bukkit.getOnlinePlayers().size() + " player(s) online. "
                    + "This test spawns load and would ruin their session.");
            return;
        }
        // A non-null result is a human-readable reason to refuse.
        var sparkProblem = Platform.sparkProblem();
        if (sparkProblem != null) {
            msg("Refusing to run: " + sparkProblem);
            return;
        }
        // Set before the world is created; the creation-failure path below resets it.
        running = true;
        data.startedIso = Instant.now().toString();
        data.redlineVersion = plugin.getDescription().getVersion();
        msg("Preparing benchmark world. This blocks the server for a few seconds — it is "
                + "the only time Redline does that, and no players are online to notice.");
        msg(Environment.describe());
        String warn = Environment.heapVsContainerWarning();
        if (warn != null) msg("WARNING: " + warn);

        // Not refused: a run on a freshly started JVM is noted and marked as not settled.
        data.warmupWarning = Environment.warmupWarning();
        if (data.warmupWarning != null) msg("NOTE: " + data.warmupWarning);
        data.uptimeMinutesAtStart = Environment.uptimeMinutes();
        // A run is marked settled only when no warm-up warning was raised.
        data.settled = data.warmupWarning == null;
        // The shared counter is incremented only in finish(), so aborted or cancelled runs do not
        // advance it; the first completed run in a JVM records 1.
        data.runIndexThisJvm = Diagnosis.RUNS_THIS_JVM.get() + 1;
        // Runs before the benchmark world exists, so only worlds already loaded are recorded and
        // switched off; the new world keeps its own setting.
        suspendAutoSave();

        // A fixed seed gives the same terrain on every run, and structure generation is off.
        WorldCreator wc = new WorldCreator(StressGeometry.WORLD_NAME)
                .type(WorldType.NORMAL)
                .seed(8_675_309L)
                .generateStructures(false);
        world = Bukkit.createWorld(wc);
        // Auto-save was already suspended above, so it is restored before giving up.
        if (world == null) {
            msg("Could not create benchmark world; aborting.");
            running = false;
            restoreAutoSave();
            return;
        }
        // Time is pinned to 18000 and the daylight and weather cycles are off, so it stays there.
        world.setTime(18_000);
        world.setStorm(false);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        // A quiet world: nothing spawns, time and weather stand still, blocks drop nothing.
        world.setGameRule(GameRule.RANDOM_TICK_SPEED, 3);
        world.setGameRule(GameRule.DO_TILE_DROPS, false);

        // Sweeps every world, not just the benchmark one, before anything new is spawned.
        int strays = Bench.sweepAll(plugin);
        if (strays > 0) msg("Removed " + strays + " entities left behind by an earlier run.");

        recordEnvironment();
        queue = new ArrayList<>(StressTests.all());
        state = State.WARMUP;
        ticksInPhase = 0;
        // The guard's clock starts here; arm() is called only when warm-up ends.
        guard.start();
        // Starts on the next tick and repeats every tick.
        driver = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        msg("Running " + queue.size() + " workloads, a plugin scan and a residency test. "
                + "Roughly " + estimateSeconds() + "s. Do not join while it runs.");
    }

    private void recordEnvironment() {
        data.platform = Platform.kind().name();
        data.mcVersion = Platform.mcVersion();
        data.serverBrand = Bukkit.getName();
        data.javaVersion = Runtime.version().feature();
        data.jvmFlags = Environment.jvmFlags();
        data.gcCollectors = String.join(", ", ResourceProbe.gcCollectorTimes().keySet());
        data.cpuQuotaCores = Environment.cpuQuotaCores();
        data.containerBytes = Environment.memoryLimitBytes();
        data.heapMaxBytes = Environment.maxHeapBytes();
        data.viewDistance = Bukkit.getViewDistance();
        data.simulationDistance = Bukkit.getSimulationDistance();
        data.pluginCount = Bukkit.getPluginManager().getPlugins().length;
    }

    /**
     * With ten workloads: 200 + 200 + 400 + 10 × 320 = 4000 ticks, or 200 s at 20 TPS, plus a
     * fixed 120 s for the arena and residency phases, which are not counted in ticks.
     */
    private int estimateSeconds() {
        int ticks = WARMUP_TICKS + SAMPLE_TICKS + PLUGIN_SCAN_TICKS
                + queue.size() * (WARM_TICKS + SAMPLE_TICKS + SETTLE_TICKS);
        return ticks / 20 + 120;
    }

    // --- the tick loop --------------------------------------------------------------------

    private void tick() {
        // abort() cancels the driver, so no later tick runs after this returns.
        if (guard.check()) {
            abort(guard.reason());
            return;
        }
        ticksInPhase++;
        switch (state) {
            case WARMUP -> {
                // At most one new request per tick, with up to eight outstanding. For n = 14 the
                // chunk is (8751, 6251), 2500 chunks along x from the arena centre at (6250,
                // 6250).
                if (warmupGenIssued < WARMUP_GEN_CHUNKS && warmupGenInFlight.get() < 8) {
                    int n = warmupGenIssued++;
                    world.getChunkAtAsync(8_750 + n % 13, 6_250 + n / 13, true)
                            .whenComplete((c, err) -> {
                                // Callbacks may run off the tick thread, so adds are synchronized;
                                // a null chunk (failed load) is never queued. The count drops only
                                // after the add, so no chunk is missed by the end check below.
                                if (c != null) synchronized (warmupChunks) { warmupChunks.add(c); }
                                warmupGenInFlight.decrementAndGet();
                            });
                    warmupGenInFlight.incrementAndGet();
                }
                // Withdraw what warmup generated, a few per tick, so the baseline starts without it.
                if (warmupGenIssued >= WARMUP_GEN_CHUNKS && !warmupChunks.isEmpty()) {
                    // Unloads up to six per tick, so 169 chunks need at least 29 ticks.
                    for (int i = 0; i < 6 && !warmupChunks.isEmpty(); i++) {
                        Chunk c = warmupChunks.remove(warmupChunks.size() - 1);
                        // The false argument unloads without saving, so warm-up terrain is not
                        // written to disk.
                        if (c.isLoaded()) world.unloadChunk(c.getX(), c.getZ(), false);
                    }
                }
                // Also waits for every request to complete and every generated chunk to be
                // withdrawn, so warm-up can run past WARMUP_TICKS.
                if (ticksInPhase >= WARMUP_TICKS && warmupGenIssued >= WARMUP_GEN_CHUNKS
                        && warmupGenInFlight.get() == 0 && warmupChunks.isEmpty()) {
                    // Armed only now, once the warm-up work has settled.
                    guard.arm();
                    baselineOpen = ResourceProbe.snapshot();
                    transition(State.BASELINE);
                }
            }
            case BASELINE -> {
                // Sampling starts on the first baseline tick, so the window spans ticks 1 to 200.
                if (ticksInPhase == 1) sampler.start();
                if (ticksInPhase >= SAMPLE_TICKS) {
                    var r = sampler.stop();
                    // Counted after the warm-up chunks were withdrawn, so this is the idle world's
                    // loaded set.
                    data.loadedChunksAtBaseline = world.getLoadedChunks().length;
                    data.phases.put("baseline", r);
                    data.resources.put("baseline", ResourceProbe.between(baselineOpen, ResourceProbe.snapshot()));
                    data.windowTicks.put("baseline", SAMPLE_TICKS);
                    msg("baseline · " + r.summary() + " · " + data.loadedChunksAtBaseline + " chunks loaded");
                    // The plugin scan follows directly, still with no workload spawned.
                    startPluginScan();
                }
            }
            case PLUGIN_SCAN -> {
                if (ticksInPhase >= PLUGIN_SCAN_TICKS) {
                    profiler.stop();
                    // Costs are computed over the full 400-tick scan.
                    data.pluginCosts = profiler.results(PLUGIN_SCAN_TICKS);
                    data.pluginsBelowFloor = profiler.belowFloor();
                    data.pluginScanSamples = profiler.sampleCount();
                    data.pluginScanResolutionMs = profiler.resolutionMsPerTick(PLUGIN_SCAN_TICKS);
                    data.pluginScanOverheadPercent = profiler.overheadPercent();
                    // nextTest() moves phaseIndex from -1 to 0 and starts the first workload.
                    Diagnosis.of(data).pluginLines().forEach(this::msg);
                    nextTest();
                }
            }
            case SETUP -> {
                // setupSlice is called each tick with the phase tick count until it reports done.
                if (current.setupSlice(plugin, world, ticksInPhase)) transition(State.WARM);
                else if (ticksInPhase > SETUP_CAP_TICKS) {
                    msg(current.name() + ": setup did not finish in 30s, skipping.");
                    current.teardown(plugin, world);
                    nextTest();
                }
            }
            case WARM -> {
                // The warm window is sampled on its own; only its p95 is kept, separate from the
                // measured result.
                if (ticksInPhase == 1) sampler.start();
                current.duringMeasure(plugin, world, ticksInPhase);
                if (ticksInPhase >= WARM_TICKS) {
                    data.warmP95.put(current.name(), sampler.stop().p(95));
                    // Called at the boundary, before the first MEASURE tick, so the measured
                    // window starts with the workload already switched over.
                    current.startMeasure(plugin, world);
                    transition(State.MEASURE);
                }
            }
            case MEASURE -> {
                if (ticksInPhase == 1) {
                    // Resources are accumulated over the measured windows only.
                    sampler.start();
                    loadResources.open();
                    measureStartNanos = System.nanoTime();
                }
                current.duringMeasure(plugin, world, ticksInPhase);
                if (ticksInPhase >= SAMPLE_TICKS) {
                    var r = sampler.stop();
                    loadResources.close();
                    loadTicks += SAMPLE_TICKS;
                    data.phases.put(current.name(), r);
                    // Wall-clock length of the window, which exceeds 10 s whenever ticks ran long.
                    double secs = (System.nanoTime() - measureStartNanos) / 1e9;
                    data.extras.put(current.name() + ".seconds", secs);
                    // Each test metric is stored under "<test name>.<key>".
                    current.metrics().forEach((k, v) -> data.extras.put(current.name() + "." + k, v));
                    msg(String.format("%-22s %s  [+%.1fms vs baseline]",
                            current.name(), r.summary(), delta(r)));
                    transition(State.TEARDOWN);
                }
            }
            // Lasts a single tick: teardown, sweep and then settle.
            case TEARDOWN -> {
                current.teardown(plugin, world);
                // Removes any tagged entity the test's own teardown left behind.
                Bench.sweep(plugin, world);
                transition(State.SETTLE);
            }
            case SETTLE -> {
                // Sixty quiet ticks separate one test's teardown from the next test's setup.
                if (ticksInPhase >= SETTLE_TICKS) nextTest();
            }
            case ARENA_PREGEN -> {
                // Checked before the next slice, so pre-generation is abandoned on tick 4801.
                if (ticksInPhase > PREGEN_CAP_TICKS) {
                    msg("  the arena only reached " + arena.pregenPercent()
                            + "% in 240s, so heap residency is being skipped.");
                    arenaSkipped = true;
                    arena.teardown();
                    arena = null;
                    finish();
                    return;
                }
                // Returns true only once every requested chunk has completed.
                if (arena.pregenerateSlice()) {
                    msg("Arena ready (" + BenchArena.chunks() + " chunks).");
                    msg("Checking whether this heap can hold that much world resident...");
                    residency = new HeapResidency(plugin, world, BenchArena.radius());
                    transition(State.RESIDENCY_UNLOAD);
                } else if (ticksInPhase % 200 == 0) {
                    msg("  pre-generating arena... " + arena.pregenPercent() + "%");
                }
            }
            case RESIDENCY_UNLOAD -> {
                // The residency baseline is taken only after the unload slices report done.
                if (residency.unloadSlice()) {
                    residency.takeBaseline();
                    transition(State.RESIDENCY_BUILD);
                }
            }
            case RESIDENCY_BUILD -> {
                if (residency.buildSlice()) transition(State.RESIDENCY_SETTLE);
            }
            case RESIDENCY_SETTLE -> {
                // Waits 40 ticks after the build before reading the final figures.
                if (ticksInPhase >= 40) {
                    residency.finish();
                    recordResidency();
                    // Figures are copied into data before the held chunks are released.
                    residency.release();
                    residency = null;
                    finish();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Median against the baseline median, e.g. p50 52.0 ms against 48.5 ms gives +3.5. NaN if no
     * baseline was stored.
     */
    private double delta(TickSampler.Result r) {
        var base = data.phases.get("baseline");
        if (base == null) return Double.NaN;
        return r.p(50) - base.p(50);
    }

    // --- heap residency -------------------------------------------------------------------

    private void recordResidency() {
        data.residencyChunks = residency.chunksHeld();
        data.residencyTargetChunks = residency.targetChunks();
        data.residencyBaselineBytes = residency.baselineLiveBytes();
        data.residencyLiveBytes = residency.finalLiveBytes();
        data.residencyHalfRangeBytes = residency.liveHalfRangeBytes();
        data.residencyWorldBytes = residency.worldLiveBytes();
        data.residencyHeapPercent = residency.finalHeapPercent();
        data.residencyHeapFilled = residency.heapFilled();
        // Converts the held chunk count into players at the server's view distance.
        data.residencyAsPlayers = HeapResidency.chunksAsPlayers(
                data.residencyChunks, Bukkit.getViewDistance());
        msg(String.format("  %d chunks resident (about %.1f players' worth at view distance %d)%s.",
                data.residencyChunks, data.residencyAsPlayers, Bukkit.getViewDistance(),
                data.residencyHeapFilled ? " — the heap filled before the arena did" : ""));

        // Capacity figures are recorded only for a positive slope; otherwise no per-chunk or
        // capacity fields are set and no message is sent.
        double slope = residency.bytesPerChunk();
        if (slope > 0) {
            data.residencyKbPerChunk = slope / 1024.0;
            data.residencyFitR2 = residency.bytesPerChunkR2();
            data.residencyCapacityChunks = residency.capacityChunks();
            if (data.residencyCapacityChunks > 0) {
                // Clamped to int range before conversion, since the capacity figure may exceed it.
                data.residencyCapacityPlayers = HeapResidency.chunksAsPlayers(
                        (int) Math.min(Integer.MAX_VALUE, data.residencyCapacityChunks),
                        Bukkit.getViewDistance());
                msg(String.format(
                        "  Holding them left %.1f%% of the heap live, so this heap holds roughly "
                        + "%,d chunks — about %.0f players' worth of world. Scaled from that one "
                        + "measured share, and deliberately low: the server's own baseline is "
                        + "charged against the world.",
                        data.residencyHeapPercent, data.residencyCapacityChunks,
                        data.residencyCapacityPlayers));
            } else {
                msg("  The arena moved this heap too little to scale a capacity figure from. "
                        + "On this server, world residency is not the constraint.");
            }
        }
    }

    // --- completion -----------------------------------------------------------------------

    /** Idle ticks first (no load running), residency last: it is the thing that fills the heap. */
    private void startPluginScan() {
        msg("Scanning which plugins cost tick time while idle (20s)...");
        // Given the current thread, the main thread this tick loop runs on.
        profiler = new PluginProfiler(Thread.currentThread());
        profiler.start();
        transition(State.PLUGIN_SCAN);
    }

    /**
     * Shared by plugin-scan completion, a skipped setup and each settle; past the last test it
     * moves on to the arena.
     */
    private void nextTest() {
        phaseIndex++;
        if (phaseIndex >= queue.size()) {
            startArena();
            return;
        }
        current = queue.get(phaseIndex);
        transition(State.SETUP);
    }

    /**
     * current is cleared so cleanup() does not tear the last test down again.
     */
    private void startArena() {
        current = null;
        arena = new BenchArena(plugin, world);
        msg("");
        msg("Pre-generating a block of world to measure heap residency against. This is the slow part.");
        transition(State.ARENA_PREGEN);
    }

    /**
     * Every phase change goes through here, so ticksInPhase always restarts from 0.
     */
    private void transition(State next) {
        state = next;
        ticksInPhase = 0;
    }

    private void finish() {
        state = State.DONE;
        running = false;
        guard.stop();
        if (driver != null) driver.cancel();
        // A skipped arena was already torn down and nulled, so only the skip message shows.
        if (arena != null) {
            arena.teardown();
        } else if (arenaSkipped) {
            msg("");
            msg("HEAP RESIDENCY: not measured. This server could not pre-generate the test world "
                    + "inside its time budget, which is itself a finding — see the chunks/second figure.");
        }
        // Load resources exist only if at least one measured window closed.
        if (!loadResources.isEmpty()) {
            data.resources.put("load", loadResources.total());
            data.windowTicks.put("load", loadTicks);
        }
        data.durationMs = guard.elapsedMs();
        // Cleanup runs after all figures are stored and before the diagnosis is printed.
        cleanup();
        msg("");
        msg("=== Redline complete (" + (data.durationMs / 1000L) + "s) ===");
        // Counts only completed runs.
        Diagnosis.RUNS_THIS_JVM.incrementAndGet();
        Diagnosis.of(data).lines().forEach(this::msg);
        writeReport();
    }

    /**
     * The running check makes a second abort, or an abort after finish, a no-op.
     */
    private void abort(String reason) {
        if (!running) return;
        running = false;
        state = State.DONE;
        guard.stop();
        if (driver != null) driver.cancel();
        data.abortReason = reason;
        data.durationMs = guard.elapsedMs();
        if (!loadResources.isEmpty()) {
            data.resources.put("load", loadResources.total());
            // Keeps the recorded window length at least 1 even when loadTicks is still 0.
            data.windowTicks.put("load", Math.max(1, loadTicks));
        }
        cleanup();
        msg("");
        msg("=== Redline ABORTED ===");
        msg("Reason: " + reason);
        msg("Everything this run created has been removed. Nothing on this server was changed.");
        // A report is written only if at least one phase was measured.
        if (!data.phases.isEmpty()) {
            msg("What had been measured before the abort:");
            Diagnosis.of(data).lines().forEach(this::msg);
            writeReport();
        }
    }

    /**
     * Each world's prior setting is stored by name, and a world that throws is skipped.
     */
    private void suspendAutoSave() {
        for (World w : Bukkit.getWorlds()) {
            try {
                autoSaveWas.put(w.getName(), w.isAutoSave());
                w.setAutoSave(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Worlds unloaded since start are skipped. The map is cleared, so a second restore does
     * nothing.
     */
    private void restoreAutoSave() {
        for (Map.Entry<String, Boolean> e : autoSaveWas.entrySet()) {
            World w = Bukkit.getWorld(e.getKey());
            if (w == null) continue;
            try {
                w.setAutoSave(e.getValue());
            } catch (Throwable ignored) {
            }
        }
        autoSaveWas.clear();
    }

    /**
     * Restoring auto-save sits outside the try, so a failure in the rest of cleanup cannot leave
     * saving switched off.
     */
    void cleanup() {
        restoreAutoSave();
        try {
            if (profiler != null) {
                profiler.stop();
                profiler = null;
            }
            if (current != null) {
                current.teardown(plugin, world);
                current = null;
            }
            if (arena != null) {
                arena.teardown();
                arena = null;
            }
            // The result is discarded; this only closes any open window.
            sampler.stop();
            if (world != null) {
                int swept = Bench.sweep(plugin, world);
                if (swept > 0) msg("Cleanup removed " + swept + " remaining benchmark entities.");
                // Releases the benchmark world's chunk tickets only while the plugin is enabled.
                if (plugin.isEnabled()) world.removePluginChunkTickets(plugin);
            }
        } catch (Throwable t) {
            // If any cleanup step throws, the tagged entities are still swept from every world.
            plugin.getLogger().warning("Redline cleanup hit " + t + "; sweeping all worlds.");
            Bench.sweepAll(plugin);
        }
    }

    private void writeReport() {
        try {
            // On failure reportPath keeps its previous value, null on a first run.
            reportPath = Report.write(plugin, data);
            msg("");
            msg("JSON report: " + reportPath);
            msg("Nothing has been sent anywhere. /redline upload shares it — it prints exactly what "
                    + "would be sent first, and gives you a page you can link to.");
        } catch (Exception e) {
            plugin.getLogger().warning("Could not write the JSON report: " + e);
        }
    }

    /**
     * Unlike abort(), no report or diagnosis is produced and the state returns to IDLE.
     */
    public void cancel() {
        if (!running) return;
        running = false;
        guard.stop();
        if (driver != null) driver.cancel();
        cleanup();
        state = State.IDLE;
    }

    private void msg(String s) {
        // Each message goes both to the sender that started the run and to the plugin log.
        sender.sendMessage("[Redline] " + s);
        plugin.getLogger().info(s);
    }
}
