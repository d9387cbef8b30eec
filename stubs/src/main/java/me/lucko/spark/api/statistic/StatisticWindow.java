/* Stand-in for the spark API that Paper bundles: only the members Redline calls. */
package me.lucko.spark.api.statistic;

public interface StatisticWindow {
    enum CpuUsage implements StatisticWindow { SECONDS_10 }

    enum MillisPerTick implements StatisticWindow { SECONDS_10 }
}
