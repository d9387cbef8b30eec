package com.prilenor.redline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Attributes server-thread samples to plugins.
 *
 * <p>Polls the server thread's stack roughly every 10ms and credits each sample to the first plugin
 * whose package appears in it, walking from the top of the stack. Stack sampling is statistical, so
 * the result is a share of samples per plugin spread over the window's ticks, not a clock reading.
 * Samples with no plugin frame stay unattributed.
 */
public final class PluginProfiler {

    private static final long INTERVAL_MS = 10;
    /** Below this share of samples a plugin gets no cost figure. */
    private static final double REPORT_FLOOR_PERCENT = 0.5;
    /** Samples a plugin needs before its cost is reported. */
    private static final int MIN_HITS = 5;

    private final Thread serverThread;
    private final Map<String, String> packageToPlugin = new LinkedHashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final AtomicBoolean running = new AtomicBoolean();

    private Thread sampler;
    private int samples;
    private int samplesOnStack;
    private long startNanos;
    private long elapsedNanos;
    private long overheadNanos;

    public PluginProfiler(Thread serverThread) {
        this.serverThread = serverThread;
        // Map each plugin's main-class package to the plugin.
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            String main = p.getDescription().getMain();
            int dot = main.lastIndexOf('.');
            // Keys end with "." so that "com.foo" does not match the classes of "com.foobar"; a
            // main class in the default package is never mapped.
            if (dot > 0) packageToPlugin.put(main.substring(0, dot) + ".", p.getName());
        }
    }

    public void start() {
        if (!running.compareAndSet(false, true)) return;
        hits.clear();
        samples = 0;
        samplesOnStack = 0;
        overheadNanos = 0;
        startNanos = System.nanoTime();
        sampler = new Thread(this::loop, "Redline-plugin-sampler");
        sampler.setDaemon(true);
        sampler.setPriority(Thread.MIN_PRIORITY);
        sampler.start();
    }

    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        elapsedNanos = System.nanoTime() - startNanos;
        try {
            // The bounded join means stop() can return while the sampler is still finishing one
            // last stack read.
            sampler.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sampler = null;
    }

    private void loop() {
        while (running.get()) {
            long t0 = System.nanoTime();
            // Called from the sampler thread; the stack is a snapshot, and its capture cost is
            // added to overheadNanos.
            StackTraceElement[] stack = serverThread.getStackTrace();
            overheadNanos += System.nanoTime() - t0;
            samples++;
            String owner = attribute(stack);
            if (owner != null) {
                samplesOnStack++;
                // hits and samples are written by the sampler thread without locking; results
                // should only be read after stop().
                hits.merge(owner, 1, Integer::sum);
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Owning plugin of the topmost frame that belongs to a plugin, or null. */
    private String attribute(StackTraceElement[] stack) {
        // Index 0 is the innermost frame, so the plugin nearest the running code gets the credit,
        // not its callers.
        for (StackTraceElement f : stack) {
            String cls = f.getClassName();
            // Map iteration order decides between nested packages; the first plugin registered
            // wins.
            for (Map.Entry<String, String> e : packageToPlugin.entrySet()) {
                if (cls.startsWith(e.getKey())) return e.getValue();
            }
        }
        return null;
    }

    public record PluginCost(String plugin, int samples, double percentOfSamples, double msPerTick) {
    }

    /**
     * @param ticks the server ticks the sampling window covered
     */
    public List<PluginCost> results(int ticks) {
        List<PluginCost> out = new ArrayList<>();
        if (samples == 0 || ticks <= 0) return out;
        double windowMs = elapsedNanos / 1_000_000.0;
        for (Map.Entry<String, Integer> e : hits.entrySet()) {
            double pct = e.getValue() * 100.0 / samples;
            if (e.getValue() < MIN_HITS || pct < REPORT_FLOOR_PERCENT) continue;
            // Fraction of server-thread time this plugin held, times window, divided over ticks.
            double msPerTick = windowMs * pct / 100.0 / ticks;
            out.add(new PluginCost(e.getKey(), e.getValue(), pct, msPerTick));
        }
        out.sort(Comparator.comparingDouble(PluginCost::msPerTick).reversed());
        return out;
    }

    /** Plugins that were sampled, but under the floor or with too few samples to get a number. */
    public List<String> belowFloor() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : hits.entrySet()) {
            // If no samples were taken, hits is empty as well, so the division by zero is never
            // reached.
            double pct = e.getValue() * 100.0 / samples;
            if (e.getValue() >= MIN_HITS && pct >= REPORT_FLOOR_PERCENT) continue;
            out.add(e.getKey());
        }
        out.sort(null);
        return out;
    }

    public int sampleCount() {
        return samples;
    }

    /** The ms/tick that {@link #MIN_HITS} samples represent over the window. */
    public double resolutionMsPerTick(int ticks) {
        if (samples == 0 || ticks <= 0) return Double.NaN;
        // The smallest cost this window can report; a lighter plugin falls under MIN_HITS.
        return elapsedNanos / 1_000_000.0 * ((double) MIN_HITS / samples) / ticks;
    }

    public double overheadPercent() {
        return elapsedNanos <= 0 ? Double.NaN : overheadNanos * 100.0 / elapsedNanos;
    }
}
