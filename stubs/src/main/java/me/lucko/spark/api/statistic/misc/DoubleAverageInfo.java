/* Stand-in for the spark API that Paper bundles: only the members Redline calls. */
package me.lucko.spark.api.statistic.misc;

public interface DoubleAverageInfo {
    double percentile95th();
}
