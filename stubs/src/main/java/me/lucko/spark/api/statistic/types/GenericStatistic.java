/* Stand-in for the spark API that Paper bundles: only the members Redline calls. */
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface GenericStatistic<T, W extends Enum<W> & StatisticWindow> {
    T poll(W window);
}
