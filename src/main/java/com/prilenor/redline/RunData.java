package com.prilenor.redline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The record of one /redline run. */
public final class RunData {
    // Environment / settled state
    public String startedIso  = "";
    /**
     * Version strings and the Java version start empty or zero and are filled in once the run's
     * environment is read.
     */
    public String redlineVersion = "";
    public String platform    = "";
    public String mcVersion   = "";
    /** The server's brand string. */
    public String serverBrand = "";
    public int javaVersion;
    /** The JVM's arguments. */
    public String jvmFlags = "";
    /** The loaded garbage collectors. */
    public String gcCollectors = "";
    /** CPU quota in cores; -1 when none was found. */
    public double cpuQuotaCores = -1;
    /**
     * Container memory limit in bytes; -1 when none was found.
     */
    public long containerBytes = -1;
    /**
     * Maximum heap in bytes; -1 until read.
     */
    public long heapMaxBytes = -1;
    public int viewDistance;
    public int simulationDistance;
    public int pluginCount;

    /** Tick timings per phase name. */
    public final Map<String, TickSampler.Result> phases = new LinkedHashMap<>();
    /** Warm p95 per phase name. */
    public final Map<String, Double> warmP95 = new LinkedHashMap<>();

    /** Further named metrics, such as the disk-fsync.* readings. */
    public final Map<String, Double> extras = new LinkedHashMap<>();

    /** Resource deltas per measured window. */
    public final Map<String, ResourceProbe.Delta> resources = new LinkedHashMap<>();
    /** How many ticks each window actually spanned. */
    public final Map<String, Integer> windowTicks = new LinkedHashMap<>();

    /** Per-plugin tick cost over a measured window. */
    public List<PluginProfiler.PluginCost> pluginCosts = List.of();

    /**
     * Number of loaded chunks when the baseline window was taken.
     */
    public int loadedChunksAtBaseline;
    /**
     * Plugins whose measured cost fell below the scan's resolution. Empty by default, so it is
     * never null.
     */
    public List<String> pluginsBelowFloor = List.of();
    /** How many samples the plugin scan collected, and the resolution that gives it. */
    public int pluginScanSamples;
    /**
     * NaN until a plugin scan has run, so a report can tell "not measured" from zero.
     */
    public double pluginScanResolutionMs = Double.NaN;
    /** Overhead of the plugin scan, as a percentage. */
    public double pluginScanOverheadPercent = Double.NaN;

    /** Chunks held for the residency measurement. */
    public int residencyChunks;
    /** How many chunks the residency pass aimed for. */
    public int residencyTargetChunks;
    /** Residency readings in bytes of JVM heap; -1 when not measured. */
    public long residencyBaselineBytes = -1;
    /**
     * World and live readings share the -1 "not measured" rule with the baseline reading.
     */
    public long residencyWorldBytes = -1;
    public long residencyLiveBytes = -1;
    /** Half the range of the residency readings. */
    public long residencyHalfRangeBytes;
    /** That as a percentage of heap. */
    public double residencyHeapPercent = Double.NaN;
    /** That, expressed as players. */
    public double residencyAsPlayers = Double.NaN;
    /** Whether the heap filled during the residency pass. */
    public boolean residencyHeapFilled;

    /** The measured slope: heap kilobytes one generated chunk costs. */
    public double residencyKbPerChunk = Double.NaN;
    /**
     * R² of the fitted slope; NaN when no fit was made.
     */
    public double residencyFitR2 = Double.NaN;
    /** Capacity estimated from the fitted line and this heap. */
    public long residencyCapacityChunks = -1;
    /**
     * NaN when the capacity could not be estimated.
     */
    public double residencyCapacityPlayers = Double.NaN;

    /** Set when the warmup produced a warning. */
    public String warmupWarning;
    /**
     * Null unless the run stopped early. Other code reads it as the run's abort message.
     */
    public String abortReason;
    public long durationMs;
    /**
     * -1 when the uptime at start was not read.
     */
    public long uptimeMinutesAtStart = -1;
    /**
     * Whether the server settled before measuring began.
     */
    public boolean settled;
    /** 1 for the first run in this JVM; higher for later ones. */
    public int runIndexThisJvm = 1;

    /** Unexplained stall per second during the baseline window. */
    public double idleContentionMsPerSecond() {
        // NaN when no "baseline" window was recorded, rather than a zero that would look like a
        // clean reading.
        ResourceProbe.Delta base = resources.get("baseline");
        return base == null ? Double.NaN : base.unexplainedStallMsPerSecond();
    }

    /**
     * Looks up "disk-fsync.<metric>" in extras. NaN when that reading was not taken.
     */
    public double disk(String metric) { return extras.getOrDefault("disk-fsync." + metric, Double.NaN); }

    /**
     * The "load" window's deltas, or null when it was not recorded.
     */
    public ResourceProbe.Delta load() { return resources.get("load"); }

    /** Milliseconds of GC pause per game tick in a window. */
    public double gcMsPerTick(String window) {
        ResourceProbe.Delta d = resources.get(window);
        Integer t = windowTicks.get(window);
        // NaN when the window or its tick count is missing, or the count is zero or less, so there
        // is never a division by zero.
        if (d == null || t == null || t <= 0) return Double.NaN;
        return (double) d.gcPauseMs() / t;
    }

    /** Milliseconds of CPU throttling per game tick in a window. */
    public double throttleMsPerTick(String window) {
        ResourceProbe.Delta d = resources.get(window);
        Integer t = windowTicks.get(window);
        if (d == null || t == null || t <= 0) return Double.NaN;
        // Throttling per second times the window's seconds gives total throttled ms, then divided
        // by ticks. For example, 10 ms/s over a 20,000 ms window is 200 ms; over 400 ticks that is
        // 0.5 ms per tick.
        return d.throttledMsPerSecond() * (d.wallMs() / 1000.0) / t;
    }
}
