/* Stand-in for the spark API that Paper bundles: only the members Redline calls. */
package me.lucko.spark.api;

import java.util.Map;

import me.lucko.spark.api.gc.GarbageCollector;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public interface Spark {
    DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem();

    DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess();

    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();

    Map<String, GarbageCollector> gc();
}
