/*
 * Writes RunData through Report.write and reads it back with a plain Gson. It checks that the
 * figures survive, that NaN is written as JSON null, that the text is not HTML-escaped, and that
 * file names order runs by their start time for Uploader.latestReport.
 */
package com.prilenor.redline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON report a run writes, and the one /redline upload picks. */
class ReportTest {

    @TempDir
    Path root;

    @Test
    void reportReadsBackWithTheRunsFiguresAndNullWhereNotMeasured() throws Exception {
        try (TestServer server = new TestServer(root)) {
            RunData data = new RunData();
            data.startedIso = "2026-12-12T08:00:01Z";
            data.phases.put("baseline", new TickSampler.Result(List.of(2_000_000L, 4_000_000L)));
            // The ten values fill Delta's fields in order, from wall 20,000 ms to GC load 0.6
            // percent; the zeros are real readings, not NaN.
            data.resources.put("load", new ResourceProbe.Delta(20_000, 120, 6, 1.5, 0, 0, 50, 0.4, 31, 0.6));
            data.jvmFlags = "-XX:MaxGCPauseMillis=200";
            data.extras.put("disk-fsync.fsyncP95Ms", 3.25);
            // A NaN extra must appear as JSON null under its own key, which is checked at the end.
            data.extras.put("disk-fsync.fsyncP50Ms", Double.NaN);
            data.pluginCosts = List.of(new PluginProfiler.PluginCost("Other", 12, 3.0, 0.75));
            data.residencyChunks = 1369;

            Path file = Report.write(server.plugin, data);

            assertEquals(server.plugin.getDataFolder().toPath().resolve("reports"), file.getParent());
            RunData back = new Gson().fromJson(Files.readString(file), RunData.class);
            assertEquals(data.phases.get("baseline"), back.phases.get("baseline"));
            assertEquals(data.resources.get("load"), back.resources.get("load"));
            // back.disk finds the extra by its name without the "disk-fsync." prefix.
            assertEquals(3.25, back.disk("fsyncP95Ms"));
            assertEquals(data.pluginCosts, back.pluginCosts);
            assertEquals(1369, back.residencyChunks);
            assertTrue(Double.isNaN(back.residencyHeapPercent));

            String text = Files.readString(file);
            assertTrue(text.contains("-XX:MaxGCPauseMillis=200"), "not HTML-escaped");
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            assertTrue(json.get("residencyHeapPercent").isJsonNull(), "NaN is written as null");
            assertTrue(json.getAsJsonObject("extras").get("disk-fsync.fsyncP50Ms").isJsonNull());
        }
    }

    @Test
    void laterRunHasTheGreaterNameAndIsTheOneUploaded() throws Exception {
        try (TestServer server = new TestServer(root)) {
            RunData first = new RunData();
            first.startedIso = "2026-12-12T08:00:01Z";
            RunData second = new RunData();
            // Half a second after first, so the two names differ only in the millisecond field:
            // 080001-000 against 080001-500.
            second.startedIso = "2026-12-12T08:00:01.500Z";

            Path later = Report.write(server.plugin, second);
            // Written out of order, so the later name has to win by its content and not by which
            // file was written last.
            Path earlier = Report.write(server.plugin, first);

            assertTrue(later.getFileName().toString().compareTo(earlier.getFileName().toString()) > 0);
            assertEquals(later, Uploader.latestReport(server.plugin));
        }
    }
}
