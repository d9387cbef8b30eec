package com.prilenor.redline;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Records tick times by polling the server every 100 ticks. Observes only; never changes
 * a setting.
 */
public final class TickSampler {

    // Server.getTickTimes() returns the recent tick timings in nanoseconds. Sample it on a
    // timer instead of relying on a single end-of-run readout.

    private final Plugin plugin;
    /**
     * Raw nanosecond samples. Touched from the server thread by the scheduler timer and by
     * start()/stop().
     */
    private final List<Long> samplesNanos = new ArrayList<>();
    private BukkitTask task;

    /**
     * Nothing is recorded until start().
     */
    public TickSampler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Restarting cancels any earlier timer and discards its samples.
     */
    public void start() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        samplesNanos.clear();
        // Runs every 100 ticks after a first delay of 100 ticks.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::drain, 100L, 100L);
    }

    /**
     * The final drain picks up ticks since the last timer run. The list is copied so the Result
     * stays fixed after a later start().
     */
    public Result stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Called without a running timer, this still records one readout of the server's recent
        // ticks.
        drain();
        return new Result(new ArrayList<>(samplesNanos));
    }

    private void drain() {
        // Each drain adds the server's whole recent-ticks buffer, so samples may repeat ticks
        // already taken.
        long[] times = Bukkit.getServer().getTickTimes();
        if (times == null) return;
        for (long t : times) if (t > 0) samplesNanos.add(t);
    }

    /** The tick times collected between start and stop. */
    public record Result(List<Long> rawNanos) {

        /**
         * Number of samples, including any repeats across drains.
         */
        public int count() { return rawNanos.size(); }

        /** The pth percentile in milliseconds, nearest-rank. NaN when there is nothing to measure. */
        public double p(double pct) {
            if (rawNanos.isEmpty()) return Double.NaN;
            List<Long> sorted = new ArrayList<>(rawNanos);
            sorted.sort(null); // natural (numeric) ordering of Long
            // Nearest rank: for 200 samples, p95 is ceil(190) - 1 = index 189, the 190th value.
            int idx = (int) Math.ceil(pct / 100.0 * sorted.size()) - 1;
            // Clamped so that pct 0 or over 100 stays in range.
            idx = Math.max(0, Math.min(sorted.size() - 1, idx));
            return sorted.get(idx) / 1_000_000.0;
        }

        /**
         * Approximate 95% confidence half-width, in milliseconds, of the pct-th percentile,
         * from the binomial order-statistic interval on the ranks.
         *
         * NaN is returned rather than guessed when there are too few samples for the normal
         * approximation to mean anything.
         */
        public double pHalfWidth(double pct) {
            int n = rawNanos.size();
            // Below 20 samples the normal approximation is not used.
            if (n < 20) return Double.NaN;
            double p = pct / 100.0;
            // Rank interval n*p +/- z*sqrt(n*p*(1-p)) with z = 1.96
            double spread = 1.96 * Math.sqrt(n * p * (1.0 - p));
            // For n = 400 and p95: spread is 1.96·√19 ≈ 8.54, so lo = 371 and hi = 389.
            int lo = (int) Math.floor(n * p - spread);
            int hi = (int) Math.ceil(n * p + spread);
            // Both ranks are clamped into [0, n-1] near the extremes.
            lo = Math.max(0, Math.min(n - 1, lo));
            hi = Math.max(0, Math.min(n - 1, hi));
            List<Long> sorted = new ArrayList<>(rawNanos);
            sorted.sort(null);
            // Half the distance between the bounding ranks, in milliseconds
            return (sorted.get(hi) - sorted.get(lo)) / 2_000_000.0;
        }

        /**
         * Arithmetic mean in milliseconds; NaN when empty.
         */
        public double mean() {
            if (rawNanos.isEmpty()) return Double.NaN;
            double sum = 0;
            for (long v : rawNanos) sum += v;
            return sum / rawNanos.size() / 1_000_000.0;
        }

        /**
         * Unlike the others, this returns 0 rather than NaN when there are no samples.
         */
        public double max() {
            return rawNanos.stream().mapToLong(Long::longValue).max().orElse(0) / 1_000_000.0;
        }

        /** Share of ticks over the 50ms budget, as a percentage. */
        public double overBudgetPercent() {
            if (rawNanos.isEmpty()) return Double.NaN;
            // Strictly over 50 ms counts; exactly 50 ms is within budget.
            long over = rawNanos.stream().filter(v -> v > 50_000_000L).count();
            return over * 100.0 / rawNanos.size();
        }

        /**
         * Empty results print NaN for every figure except max.
         */
        public String summary() {
            // includes the sample count
            return String.format("p50 %.1fms · p95 %.1fms · p99 %.1fms · max %.1fms · %.1f%% over budget (n=%d)",
                    p(50), p(95), p(99), max(), overBudgetPercent(), count());
        }
    }
}
