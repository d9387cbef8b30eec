package com.prilenor.redline;

import java.util.LinkedHashMap;
import java.util.Map;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.gc.GarbageCollector;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;

/**
 * Optional spark integration through the spark API. Every method here is gated on
 * {@link #available()} and degrades to NaN or an empty result when spark is absent.
 */
public final class SparkBridge {

    /**
     * Only a positive result is cached. While spark is absent, each call probes again, so a spark
     * that loads later is picked up.
     */
    private static volatile boolean present;

    /**
     * Static helpers only.
     */
    private SparkBridge() {}

    /** True if the spark plugin is loaded and its API is reachable. Safe to call repeatedly. */
    public static boolean available() {
        if (present) return true;
        // Two threads may both probe at once. Either result is the same, so the race is harmless.
        present = probe();
        return present;
    }

    /**
     * Throwable is caught so that missing spark classes (linkage errors) count as "absent" instead
     * of propagating.
     */
    private static boolean probe() {
        try {
            // Fails when spark is not loaded.
            return SparkProvider.get() != null;
        } catch (Throwable t) {
            // Absent or failing spark reads as unavailable.
            return false;
        }
    }

    /** Cumulative stats for one garbage collector. */
    public record Gc(String name, long collections, long totalTimeMs, double avgTimeMs) {}

    /** The garbage collectors spark reports and their cumulative stats. Empty when spark is absent. */
    public static Map<String, Gc> gc() {
        // LinkedHashMap keeps spark's collector order for the report.
        Map<String, Gc> out = new LinkedHashMap<>();
        if (!available()) return out;
        try {
            for (Map.Entry<String, GarbageCollector> e : SparkProvider.get().gc().entrySet()) {
                GarbageCollector g = e.getValue();
                // Any failure part-way leaves the collectors gathered so far in the result.
                out.put(e.getKey(), new Gc(g.name(), g.totalCollections(), g.totalTime(), g.avgTime()));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Process CPU usage over the last 10s, or NaN when spark is absent. */
    public static double cpuProcess10s() {
        if (!available()) return Double.NaN;
        // A spark error mid-call also yields NaN, never an exception.
        try { return SparkProvider.get().cpuProcess().poll(StatisticWindow.CpuUsage.SECONDS_10); }
        catch (Throwable t) { return Double.NaN; }
    }

    /** System CPU usage over the last 10s, or NaN when spark is absent. */
    public static double cpuSystem10s() {
        if (!available()) return Double.NaN;
        // Same rule as cpuProcess10s: NaN on any failure.
        try { return SparkProvider.get().cpuSystem().poll(StatisticWindow.CpuUsage.SECONDS_10); }
        catch (Throwable t) { return Double.NaN; }
    }

    /** 95th percentile milliseconds per tick over the last 10s, or NaN when unavailable. */
    public static double msptP95_10s() {
        // NaN on absence, null data or error.
        if (!available()) return Double.NaN;
        try {
            DoubleAverageInfo info = SparkProvider.get().mspt().poll(StatisticWindow.MillisPerTick.SECONDS_10);
            return info == null ? Double.NaN : info.percentile95th();
        } catch (Throwable t) { return Double.NaN; }
    }

    /** One-line description of the spark status. */
    public static String describe() {
        // The same short line is given whether spark is missing or failed to probe.
        if (!available()) return "spark: not available";
        try {
            Spark s = SparkProvider.get();
            return "spark: " + s.getClass().getName() + " (gc collectors: " + gc().size() + ")";
        } catch (Throwable t) { return "spark: error"; }
    }
}
