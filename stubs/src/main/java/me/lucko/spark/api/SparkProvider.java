/* Stand-in for the spark API that Paper bundles: only the members Redline calls. */
package me.lucko.spark.api;

public final class SparkProvider {
    private static Spark instance;

    private SparkProvider() {}

    public static Spark get() {
        Spark spark = instance;
        if (spark == null) throw new IllegalStateException("spark has not loaded yet");
        return spark;
    }

    /** Called by whatever provides spark; the stand-in host does at start. */
    public static void register(Spark spark) { instance = spark; }
}
