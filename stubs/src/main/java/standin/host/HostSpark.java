/* Stand-in for the spark that Paper bundles: GC figures from the JVM's collectors, CPU from the
 * operating system bean, ms per tick from the host's tick times. */
package standin.host;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.management.OperatingSystemMXBean;
import me.lucko.spark.api.Spark;
import me.lucko.spark.api.gc.GarbageCollector;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

final class HostSpark implements Spark {
    private static final OperatingSystemMXBean OS =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    private final HostServer server;

    HostSpark(HostServer server) { this.server = server; }

    private record Collector(String name, long totalCollections, long totalTime) implements GarbageCollector {
        @Override
        public double avgTime() { return totalCollections == 0 ? 0 : (double) totalTime / totalCollections; }
    }

    @Override
    public Map<String, GarbageCollector> gc() {
        Map<String, GarbageCollector> out = new LinkedHashMap<>();
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans())
            out.put(bean.getName(), new Collector(bean.getName(), bean.getCollectionCount(), bean.getCollectionTime()));
        return out;
    }

    /** The JVM's recent load, whatever the window. */
    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess() { return window -> OS.getProcessCpuLoad(); }

    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() { return window -> OS.getCpuLoad(); }

    /** Over the ticks the host keeps, the last 100. */
    @Override
    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return window -> {
            long[] ticks = Arrays.stream(server.getTickTimes()).filter(t -> t > 0).sorted().toArray();
            if (ticks.length == 0) return null;
            // Only the 95th percentile is given, unlike spark, which also reports mean, median,
            // min and max; it is the nearest rank among the nonzero tick times, so 40 ticks give
            // the 38th smallest.
            double p95 = ticks[(int) Math.ceil(ticks.length * 0.95) - 1] / 1e6;
            return () -> p95;
        };
    }
}
