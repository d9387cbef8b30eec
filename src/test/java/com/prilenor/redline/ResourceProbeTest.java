/*
 * Checks ResourceProbe readings on the running JVM through Accumulator, and checks Delta's
 * arithmetic on hand-built snapshots whose cgroup and schedstat counters are -1.
 */
package com.prilenor.redline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Readings around real work, read the way a run reads them, with spark from the server. */
class ResourceProbeTest {

    @TempDir
    Path root;

    /**
     * Spins on sqrt until the wall time is up, so the thread burns CPU; the assertion keeps x in
     * use.
     */
    private static void busy(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        double x = 1;
        while (System.nanoTime() < end) x = Math.sqrt(x + 1);
        assertTrue(x > 0);
    }

    @Test
    void accumulatorTotalsOnlyTheClosedWindows() throws Exception {
        try (TestServer server = new TestServer(root)) {
            ResourceProbe.Accumulator acc = new ResourceProbe.Accumulator();
            assertTrue(acc.isEmpty());
            acc.open();
            System.gc();
            busy(200);
            acc.close();
            // The 600 ms between the windows is not counted, so the total wall time stays near 400
            // ms and under 800.
            busy(600);
            acc.open();
            // Each window holds an explicit System.gc(), which is why at least two collections are
            // expected.
            System.gc();
            busy(200);
            acc.close();

            ResourceProbe.Delta total = acc.total();
            assertTrue(total.gcCount() >= 2, "collections: " + total.gcCount());
            assertTrue(total.wallMs() >= 400 && total.wallMs() < 800, "wall: " + total.wallMs());
            assertTrue(total.cpuCoresUsed() > 0.5, "cores: " + total.cpuCoresUsed());
            assertTrue(total.postGcHeapPercent() > 0 && total.postGcHeapPercent() < 100);
        }
    }

    @Test
    void quotaFiguresAreNaNWhereCpuStatCannotBeRead() {
        // The four -1 counters are nr_periods, nr_throttled, throttled_usec and run-queue time,
        // all unreadable here.
        ResourceProbe.Snapshot a = new ResourceProbe.Snapshot(0, 10, 40, 0, -1, -1, -1, -1, 100, 1000);
        ResourceProbe.Snapshot b = new ResourceProbe.Snapshot(2_000_000_000L, 12, 60, 1_000_000_000L,
                -1, -1, -1, -1, 250, 1000);
        // Worked: 2e9 ns of wall is 2000 ms; 1e9 ns of CPU over 2000 ms is 0.5 cores; GC time
        // grows from 40 to 60, which is 20 ms or 1 percent of 2000 ms; heap uses the later level,
        // 250 of 1000, which is 25 percent.
        ResourceProbe.Delta d = ResourceProbe.between(a, b);

        assertTrue(Double.isNaN(d.throttledPeriodsPercent()));
        assertTrue(Double.isNaN(d.throttledMsPerSecond()));
        assertTrue(Double.isNaN(d.unexplainedStallMsPerSecond()));
        assertEquals(2000, d.wallMs());
        assertEquals(2, d.gcCount());
        assertEquals(0.5, d.cpuCoresUsed(), 1e-9);
        assertEquals(1.0, d.gcLoadPercent(), 1e-9);
        assertEquals(25.0, d.postGcHeapPercent(), 1e-9);
    }
}
