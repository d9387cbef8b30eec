/*
 * Runs /redline upload and /redline upload confirm against a ReportService started once for the
 * whole class. It checks the preview text, that a confirmed upload stores the report file
 * unchanged at the address it returns, and that a refusal shows the HTTP status and the service's
 * reason. Confirmed uploads finish off the tick thread, so these tests wait with waitUntil, which
 * ticks with real sleeps between, rather than with tickUntil.
 */
package com.prilenor.redline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.reports.ReportService;

/** /redline upload and /redline upload confirm against the stand-in report service (jobs 8 and 9). */
class UploadTest {

    @TempDir
    Path root;

    /**
     * Runs once, so every test shares the one service.
     */
    @BeforeAll
    static void startService() throws Exception {
        ReportService.start();
    }

    @Test
    void previewWithNoReportSaysSo() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // The fresh directory has no reports folder yet, so the preview has nothing to pick.
            server.command("redline upload");
            assertEquals("[Redline] No report to upload yet. Run /redline run first.", server.said.get(0));
        }
    }

    @Test
    void previewThenConfirmPublishesTheReportFile() throws Exception {
        try (TestServer server = new TestServer(root)) {
            RunData data = new RunData();
            data.startedIso = "2026-12-12T08:00:01Z";
            Path report = Report.write(server.plugin, data);

            server.command("redline upload");
            assertTrue(server.said.contains("[Redline] Destination: https://reports.example/api/report"));
            // Only a preview so far: the last line asks for confirm, and nothing has been sent.
            assertEquals("[Redline] To send it: /redline upload confirm", server.said.get(server.said.size() - 1));

            server.command("redline upload confirm");
            server.waitUntil(() -> server.saidContaining("Report published: "));

            String line = server.said.stream().filter(s -> s.contains("Report published: ")).findFirst().orElseThrow();
            String url = line.substring(line.indexOf("https://"));
            assertTrue(url.startsWith("https://reports.example/r/"), url);
            HttpResponse<String> stored = HttpClient.newHttpClient()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            // Fetching that address must return exactly the text of the file that was written.
            assertEquals(Files.readString(report), stored.body());
        }
    }

    @Test
    void refusedUploadShowsTheStatusAndReason() throws Exception {
        try (TestServer server = new TestServer(root)) {
            Path reports = Files.createDirectories(server.plugin.getDataFolder().toPath().resolve("reports"));
            // The name follows the report naming pattern and sorts above any name a run writes, so
            // upload picks this file; its body is a JSON array, not an object.
            Files.writeString(reports.resolve("redline-99991231-000000-000.json"), "[\"not a report\"]");

            // Confirm is sent with no preview before it, so confirm on its own is enough to start
            // an upload.
            server.command("redline upload confirm");
            server.waitUntil(() -> server.saidContaining("Upload failed"));

            // The message joins every line said, so a failure shows what was said instead.
            assertTrue(server.saidContaining("[Redline] Upload failed (HTTP 400): A report must be a JSON object."),
                    String.join("\n", server.said));
        }
    }
}
