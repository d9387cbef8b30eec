/* Stand-in for the spark API that Paper bundles: only the members Redline calls. */
package me.lucko.spark.api.gc;

public interface GarbageCollector {
    String name();

    long totalCollections();

    long totalTime();

    double avgTime();
}
