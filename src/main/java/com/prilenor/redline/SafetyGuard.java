package com.prilenor.redline;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the stress run from taking the server down. Phases call {@link #check()} once per
 * tick and stop adding work when it returns true; a watchdog thread of our own trips the
 * guard if the server thread stops checking in. Phases can also poll {@link #tripped()}.
 */
public final class SafetyGuard {

    /** Hard ceiling for the whole run, no matter what the phases believe about themselves. */
    private static final long MAX_RUN_MS = 15 * 60_000L;
    /** A single tick this slow aborts the run, well short of Paper's watchdog. */
    private static final double SINGLE_TICK_ABORT_MS = 15_000.0;
    /** Sustained this slow the server is unusable and continuing only hurts. */
    private static final double SUSTAINED_ABORT_MS = 2_000.0;
    /** The watchdog alert fires past this. Left well under Paper's 60s kill so there is room to unwind. */
    private static final long HEARTBEAT_STALL_MS = 20_000;
    /**
     * Post-GC heap fill that counts as an emergency. It trips only together with the GC load limit
     * below.
     */
    private static final double HEAP_EMERGENCY_PERCENT = 96.0;
    /**
     * Share of wall clock spent in GC that, with a full heap, trips the guard.
     */
    private static final double GC_EMERGENCY_LOAD_PERCENT = 50.0;

    /** How many recorded tick times are needed before the single-tick check applies. */
    private static final int MIN_TICK_SAMPLES = 40;

    private final Plugin plugin;
    private final long startNanos = System.nanoTime();
    /**
     * Starts at construction time, so the watchdog counts a stall from creation even before the
     * first check().
     */
    private final AtomicLong lastHeartbeatMs = new AtomicLong(System.currentTimeMillis());
    private final AtomicBoolean tripped = new AtomicBoolean();
    private final AtomicReference<String> reason = new AtomicReference<>();
    /**
     * Written and cleared by start() and stop().
     */
    private Thread watchdog;
    /**
     * Volatile because arm() may be called from a thread other than the one calling check().
     */
    private volatile boolean armed;
    /**
     * The fields from here down are touched only by the server thread in check().
     */
    private int ticksSinceHeapCheck;

    /** How many tick gaps are averaged before the mean is judged. */
    private static final int GAP_WINDOW = 40;
    /** Mean tick time at which a warning is logged. */
    private static final double SLOW_TICK_NOTICE_MS = 200.0;
    /** Ticks between heap and GC checks. */
    private static final int HEAP_CHECK_INTERVAL_TICKS = 40;

    private long lastCheckMs;
    private long gapSum;
    private int gapCount;
    /** The mean tick time over the last completed window. */
    private volatile double lastMeanGapMs;

    /** Start of the current heap and GC window. */
    private ResourceProbe.Snapshot heapWindowStart = ResourceProbe.snapshot();

    /**
     * The guard does not watch anything until start() runs the watchdog and phases call check().
     */
    public SafetyGuard(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The watchdog is a daemon thread, so it never keeps the JVM alive. Calling start() twice
     * leaves the first thread running untracked.
     */
    public void start() {
        watchdog = new Thread(this::watch, "Redline-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Enables the single-tick check. */
    public void arm() { armed = true; }

    /**
     * This only interrupts the watchdog. A tripped state stays tripped.
     */
    public void stop() {
        if (watchdog != null) {
            watchdog.interrupt();
            watchdog = null;
        }
    }

    /**
     * Once set, this stays true for the life of this guard.
     */
    public boolean tripped() { return tripped.get(); }

    /**
     * The first trip's message. Null until the guard trips.
     */
    public String reason() { return reason.get(); }

    /** The most recent tick-gap average. */
    public double meanTickMs() { return lastMeanGapMs; }

    /** Wall-clock milliseconds since the guard was created. */
    public long elapsedMs() { return (System.nanoTime() - startNanos) / 1_000_000L; }

    /**
     * Called once per tick from the server thread. Returns true when the phase must stop.
     * Cheap by design: the tick-time poll and a couple of counters.
     */
    public boolean check() {
        // The heartbeat is set before the tripped test, so a tripped run still counts as alive to
        // the watchdog.
        long now = System.currentTimeMillis();
        lastHeartbeatMs.set(now);
        if (tripped.get()) return true;

        // Mean tick time across the last GAP_WINDOW ticks, from the gap between consecutive
        // check() calls (one per tick); the first call only records its time.
        if (lastCheckMs > 0) {
            // Because the counter reset happens only when gapCount passes GAP_WINDOW, each mean
            // covers 41 gaps. For example, 41 gaps summing 8,200 ms give a mean of 200 ms, which
            // logs the notice.
            gapSum += now - lastCheckMs;
            if (++gapCount > GAP_WINDOW) {
                // Integer sum over a count that is always 41 here, so there is no division by
                // zero.
                double meanGap = (double) gapSum / gapCount;
                lastMeanGapMs = meanGap;
                gapSum = 0;
                gapCount = 0;

                // The notice and the abort are independent checks. A 2,000 ms mean logs the
                // warning and then trips.
                if (meanGap >= SLOW_TICK_NOTICE_MS)
                    plugin.getLogger().warning(String.format(
                            "[Redline] this server is ticking at %.0fms against a 50ms budget; the run aborts if that mean reaches %.0fms.",
                            meanGap, SUSTAINED_ABORT_MS));
                if (meanGap >= SUSTAINED_ABORT_MS)
                    return trip(String.format(
                            "ticks have averaged %.1fs over the last %d. This hardware cannot carry the workload and continuing would risk the server.",
                            meanGap / 1000.0, GAP_WINDOW));
            }
        }
        // Recorded after the gap logic, so the first call only sets the reference time.
        lastCheckMs = now;

        // Measured from construction, not from arm().
        if (elapsedMs() > MAX_RUN_MS)
            return trip("hard time cap reached (15 min). Stopping and reporting what was measured.");

        // getTickTimes() gives nanoseconds. Zero entries are skipped as unfilled slots.
        long[] times = Bukkit.getServer().getTickTimes();
        if (times != null && times.length > 0) {
            double worst = 0;
            int n = 0;
            for (long t : times) if (t > 0) { worst = Math.max(worst, t / 1_000_000.0); n++; }
            // A judgment from a handful of ticks is noise.
            if (n < MIN_TICK_SAMPLES) worst = 0;
            // Only once armed.
            if (armed && worst >= SINGLE_TICK_ABORT_MS)
                return trip(String.format(
                        "a single tick took %.1fs. Paper's watchdog kills the server at 60s, so Redline stopped well short of it.",
                        worst / 1000));
        }

        // Memory and GC, checked against a limit rather than a baseline.
        if (++ticksSinceHeapCheck < HEAP_CHECK_INTERVAL_TICKS) return false;
        // The interval counter resets even when the window is too short to judge, so heap checks
        // stay 40 ticks apart.
        ticksSinceHeapCheck = 0;
        // The window runs from heapWindowStart to now. It is only restarted after a judged window,
        // so short windows keep growing until they pass 5 s.
        ResourceProbe.Delta d = ResourceProbe.between(heapWindowStart, ResourceProbe.snapshot());
        // Judge only windows longer than five seconds.
        if (d.wallMs() > 5000) {
            // Expensive GC alone is normal. Expensive GC with the heap still full afterward
            // is close to an out-of-memory kill.
            if (d.postGcHeapPercent() >= HEAP_EMERGENCY_PERCENT
                    && d.gcLoadPercent() >= GC_EMERGENCY_LOAD_PERCENT)
                return trip(String.format(
                        "the heap is %.0f%% full after collection and GC is using %.0f%% of the wall clock. That is the minute before an out-of-memory kill, so Redline stopped.",
                        d.postGcHeapPercent(), d.gcLoadPercent()));
            // A new window starts only when this one was judged and did not trip.
            heapWindowStart = ResourceProbe.snapshot();
        }
        // No limit hit this tick.
        return false;
    }

    /**
     * Runs on the watchdog thread. It reads only the atomic fields, never Bukkit state.
     */
    private void watch() {
        while (!Thread.currentThread().isInterrupted()) {
            // An interrupt during the sleep ends the loop, which is how stop() shuts it down.
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
            // Already tripped: the server thread will report, so there is nothing left to watch.
            if (tripped.get()) return;
            long stalled = System.currentTimeMillis() - lastHeartbeatMs.get();
            // More than 20 s since the last check(), checked every 2 s. A stall is noticed at
            // roughly 20 to 22 s.
            if (stalled > HEARTBEAT_STALL_MS) {
                trip("the server thread stopped responding for " + stalled / 1000
                        + "s. Redline aborted from its watchdog thread; the run will unwind as soon as the server thread is free.");
                // The server thread is blocked and cannot report this itself.
                plugin.getLogger().warning("[Redline] ABORTING: " + reason.get());
                // The watchdog fires at most once.
                return;
            }
        }
    }

    /**
     * Only the first trip keeps its reason. Later calls still return true so the caller stops.
     */
    private boolean trip(String why) {
        // compareAndSet makes the server thread and the watchdog race safely to a single reason.
        if (tripped.compareAndSet(false, true)) reason.set(why);
        return true;
    }
}
