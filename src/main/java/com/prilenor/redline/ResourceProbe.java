package com.prilenor.redline;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Readings of what the process used: wall clock, GC (from spark), CPU time, the cgroup v2 quota
 * counters, the run-queue wait of the calling (server) thread and the live heap. Every counter that
 * cannot be read on this machine is -1, and every figure made from one is NaN, never a zero.
 */
public final class ResourceProbe {

    /**
     * A counter missing from this file, or the file itself, leaves that counter at -1.
     */
    private static final Path CPU_STAT = Path.of("/sys/fs/cgroup/cpu.stat");
    /**
     * thread-self is the calling thread, so the run-queue figure only means the server thread when
     * snapshot() is called on it.
     */
    private static final Path SCHEDSTAT = Path.of("/proc/thread-self/schedstat");

    private ResourceProbe() {
    }

    /**
     * One reading. The counters only grow; liveHeapBytes and maxHeapBytes are levels.
     * Between two readings, {@link #minus} gives what the counters grew by.
     */
    public record Snapshot(long wallNanos, long gcCount, long gcTimeMs, long cpuNanos,
                           long nrPeriods, long nrThrottled, long throttledUsec, long runQueueNanos,
                           long liveHeapBytes, long maxHeapBytes) {

        /** Counters of this reading less those of an earlier one; levels as at this one. */
        Snapshot minus(Snapshot a) {
            // nanoTime is always readable, so wall time is subtracted directly; every other
            // counter goes through less() so that -1 survives.
            return new Snapshot(wallNanos - a.wallNanos, less(gcCount, a.gcCount), less(gcTimeMs, a.gcTimeMs),
                    less(cpuNanos, a.cpuNanos), less(nrPeriods, a.nrPeriods), less(nrThrottled, a.nrThrottled),
                    less(throttledUsec, a.throttledUsec), less(runQueueNanos, a.runQueueNanos),
                    liveHeapBytes, maxHeapBytes);
        }

        /** Counters of two windows added; levels as at the later one, {@code b}. */
        Snapshot plus(Snapshot b) {
            // The sum of the wall times is what total() divides by. Gaps between windows are not
            // counted.
            return new Snapshot(wallNanos + b.wallNanos, more(gcCount, b.gcCount), more(gcTimeMs, b.gcTimeMs),
                    more(cpuNanos, b.cpuNanos), more(nrPeriods, b.nrPeriods), more(nrThrottled, b.nrThrottled),
                    more(throttledUsec, b.throttledUsec), more(runQueueNanos, b.runQueueNanos),
                    b.liveHeapBytes, b.maxHeapBytes);
        }

        /**
         * The later reading comes first. A -1 on either side gives -1, so an unreadable counter
         * never turns into a difference.
         */
        private static long less(long b, long a) {
            return a < 0 || b < 0 ? -1 : b - a;
        }

        /**
         * The same -1 rule holds for sums: one unmeasured window makes the whole total unmeasured.
         */
        private static long more(long a, long b) {
            return a < 0 || b < 0 ? -1 : a + b;
        }
    }

    /** What changed over a window, as the figures the diagnosis reads. NaN where not measured. */
    public record Delta(long wallMs, long gcPauseMs, long gcCount, double cpuCoresUsed,
                        double throttledPeriodsPercent, double throttledMsPerSecond, double cpuPercentOfQuota,
                        double unexplainedStallMsPerSecond, double postGcHeapPercent, double gcLoadPercent) {

        /** From the counters a window grew by. */
        static Delta of(Snapshot d) {
            double wallMs = d.wallNanos() / 1e6;
            double seconds = wallMs / 1000.0;
            // CPU ms per wall ms. For example, 1,000,000,000 ns of CPU over 2000 ms of wall time
            // is 0.5 cores.
            double cores = d.cpuNanos() < 0 || wallMs <= 0 ? Double.NaN : d.cpuNanos() / 1e6 / wallMs;
            double quota = Environment.cpuQuotaCores();
            // throttled_usec is in microseconds. NaN here flows on into throttledMsPerSecond.
            double throttledMs = d.throttledUsec() < 0 ? Double.NaN : d.throttledUsec() / 1000.0;
            // For example, with a 2000 ms window, 20 ms of GC and a live/max heap of 250/1000,
            // gcLoadPercent is 1.0 and postGcHeapPercent is 25.0.
            return new Delta(
                    Math.round(wallMs),
                    d.gcTimeMs(),
                    d.gcCount(),
                    cores,
                    quota <= 0 || d.nrPeriods() <= 0 || d.nrThrottled() < 0
                            ? Double.NaN : d.nrThrottled() * 100.0 / d.nrPeriods(),
                    seconds > 0 ? throttledMs / seconds : Double.NaN,
                    quota > 0 ? cores / quota * 100.0 : Double.NaN,
                    d.runQueueNanos() < 0 || seconds <= 0 ? Double.NaN
                            : Math.max(0, d.runQueueNanos() / 1e6 - (quota > 0 ? throttledMs : 0)) / seconds,
                    d.liveHeapBytes() < 0 || d.maxHeapBytes() <= 0
                            ? Double.NaN : d.liveHeapBytes() * 100.0 / d.maxHeapBytes(),
                    d.gcTimeMs() < 0 || wallMs <= 0 ? Double.NaN : d.gcTimeMs() * 100.0 / wallMs);
        }
    }

    /** Sums the windows between each open() and close(). */
    public static final class Accumulator {
        /**
         * open is null until the first open(). close() needs an open() before it, or minus()
         * throws.
         */
        private Snapshot open;
        private Snapshot sum;

        public void open() {
            open = snapshot();
        }

        public void close() {
            Snapshot window = snapshot().minus(open);
            // A second open() without a close() only moves the window start; nothing is added for
            // the discarded one.
            sum = sum == null ? window : sum.plus(window);
        }

        public boolean isEmpty() {
            return sum == null;
        }

        /** One Delta over every closed window: counts summed, rates over the summed wall time. */
        public Delta total() {
            // sum is null until a close(), so check isEmpty() first.
            return Delta.of(sum);
        }
    }

    /** Taken on the server thread. GC figures are pauses: "... Cycles" collectors run concurrently. */
    public static Snapshot snapshot() {
        // These stay -1 only when spark lists no collector at all.
        long gcCount = -1, gcTime = -1;
        Map<String, SparkBridge.Gc> gc = SparkBridge.gc();
        if (!gc.isEmpty()) {
            gcCount = 0;
            gcTime = 0;
            for (SparkBridge.Gc g : gc.values()) {
                // Collectors named "... Cycles" are skipped, so the totals count pauses only.
                if (g.name().endsWith(" Cycles")) continue;
                gcCount += g.collections();
                gcTime += g.totalTimeMs();
            }
        }
        Map<String, Long> stat = cpuStat();
        return new Snapshot(System.nanoTime(), gcCount, gcTime, processCpuNanos(),
                stat.getOrDefault("nr_periods", -1L), stat.getOrDefault("nr_throttled", -1L),
                stat.getOrDefault("throttled_usec", -1L), runQueueNanos(),
                HeapResidency.liveBytes(), Environment.maxHeapBytes());
    }

    public static Delta between(Snapshot a, Snapshot b) {
        return Delta.of(b.minus(a));
    }

    /** Each collector's name and its total GC time in milliseconds, as spark reports them. */
    public static Map<String, Long> gcCollectorTimes() {
        Map<String, Long> out = new LinkedHashMap<>();
        // Unlike snapshot(), this keeps the " Cycles" collectors.
        SparkBridge.gc().forEach((name, g) -> out.put(name, g.totalTimeMs()));
        return out;
    }

    private static long processCpuNanos() {
        try {
            // The catch of Throwable also covers a JVM without com.sun.management, where the cast
            // or the class lookup fails.
            return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                    .getProcessCpuTime();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The cgroup v2 cpu.stat counters by name; empty where the file cannot be read. */
    private static Map<String, Long> cpuStat() {
        Map<String, Long> out = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(CPU_STAT)) {
                // Each line is a name and a number, such as "nr_periods 123". A line with any
                // other shape is skipped.
                String[] kv = line.trim().split("\\s+");
                if (kv.length == 2) out.put(kv[0], Long.parseLong(kv[1]));
            }
        } catch (Exception e) {
            // One bad line empties the whole map, so every counter falls back to -1 together
            // rather than only some of them.
            out.clear();
        }
        return out;
    }

    /** Nanoseconds the calling thread has waited on a run queue, or -1 where schedstat is not kept. */
    private static long runQueueNanos() {
        try {
            // The schedstat fields are time on the CPU, time waiting on a run queue and
            // timeslices, all for this thread. Field 1 is the wait, in nanoseconds.
            return Long.parseLong(Files.readString(SCHEDSTAT).trim().split("\\s+")[1]);
        } catch (Exception e) {
            return -1;
        }
    }
}
