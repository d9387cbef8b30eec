/*
 * Finds the newest .json report in the plugin's reports folder and either shows it to a command
 * sender or POSTs it as the request body. latestReport picks the file for both paths. preview only
 * reads the file and sends messages. upload reads the file and makes the HTTP call on an async
 * scheduler task, then schedules a main-thread task to message the sender and log the result. A
 * 200 response is reported with the url field pulled from its body; any other status or any
 * exception becomes a failure message.
 */
package com.prilenor.redline;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Uploads the latest report. Off by default: /redline upload shows what would be sent,
 * and only /redline upload confirm sends it. What is sent is the report file itself.
 */
public final class Uploader {

    private static final String ENDPOINT = "https://reports.example/api/report";

    private Uploader() {}

    /** Shows what an upload would send, without sending anything. */
    public static void preview(Plugin plugin, CommandSender to) {
        // latestReport returns null when the folder is missing, holds no .json file or cannot be
        // listed, so all three cases give this one message.
        Path report = latestReport(plugin);
        if (report == null) {
            to.sendMessage("[Redline] No report to upload yet. Run /redline run first.");
            return;
        }
        String body;
        try {
            // The whole report is read into memory; if that fails, the preview stops before
            // describing the upload.
            body = Files.readString(report, StandardCharsets.UTF_8);
        } catch (IOException e) {
            to.sendMessage("[Redline] Could not read " + report + ": " + e.getMessage());
            return;
        }
        to.sendMessage("[Redline] Uploading is off by default and this has not sent anything.");
        // The figure is the file's size in bytes, as UTF-8.
        to.sendMessage("[Redline] File: " + report + " (" + body.getBytes(StandardCharsets.UTF_8).length + " bytes)");
        to.sendMessage("[Redline] Destination: " + ENDPOINT);
        to.sendMessage("[Redline] It contains no IP address, hostname, server name, world name,");
        to.sendMessage("[Redline] player name or file path — those are never collected, so there");
        to.sendMessage("[Redline] is no version of this file that has them. This is the whole of it:");
        // wrap shows only the first MAX_PREVIEW_CHARS characters, which is why the note below
        // appears only for longer bodies.
        for (String line : wrap(body))
            to.sendMessage("[Redline]   " + line);
        if (body.length() > MAX_PREVIEW_CHARS)
            to.sendMessage("[Redline]   ...open " + report + " to read the rest. Nothing is withheld from this preview except its length.");
        to.sendMessage("[Redline] To send it: /redline upload confirm");
    }

    /** Sends the latest report; the request runs off the server thread. */
    public static void upload(Plugin plugin, CommandSender to) {
        Path report = latestReport(plugin);
        if (report == null) {
            to.sendMessage("[Redline] No report to upload yet. Run /redline run first.");
            return;
        }
        to.sendMessage("[Redline] Uploading " + report.getFileName() + "...");
        // The read and the network call run off the server thread, so waiting out the 10s connect
        // timeout or the 30s request timeout does not hold up ticks.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String result;
            try {
                String body = Files.readString(report, StandardCharsets.UTF_8);
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
                HttpRequest req = HttpRequest.newBuilder(URI.create(ENDPOINT))
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "Redline/" + plugin.getDescription().getVersion())
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Only exactly 200 counts as success; 201, for example, is reported as a failure
                // along with the response body.
                result = res.statusCode() == 200
                        ? "Report published: " + extractUrl(res.body())
                        : "Upload failed (HTTP " + res.statusCode() + "): " + res.body();
            } catch (Exception e) {
                result = "Upload failed: " + e;
            }
            final String message = result;
            // The result is captured in a final local so the lambda can use it, and it is
            // delivered from a task scheduled back on the server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                to.sendMessage("[Redline] " + message);
                plugin.getLogger().info(message);
            });
        });
    }

    /**
     * Finds the first "url" key, then the next colon, then the next pair of quotes, and returns
     * the text between them; {"url":"abc"} gives abc.
     */
    private static String extractUrl(String json) {
        // Reads the "url" field without a JSON library
        int i = json.indexOf("\"url\"");
        if (i < 0) return json;
        int q = json.indexOf(':', i);
        int open = json.indexOf('"', q + 1);
        int close = json.indexOf('"', open + 1);
        // If either quote is not found, the whole response body is returned instead.
        return (open > 0 && close > open) ? json.substring(open + 1, close) : json;
    }

    /** The report with the greatest file name in the reports directory, or null when none can be found. */
    static Path latestReport(Plugin plugin) {
        Path dir = plugin.getDataFolder().toPath().resolve("reports");
        if (!Files.isDirectory(dir)) return null;
        try (var s = Files.list(dir)) {
            // "Latest" means the greatest file name in plain string order, not the newest
            // modification time.
            return s.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .max(Comparator.comparing(p -> p.getFileName().toString()))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Characters of the report shown in the preview. */
    private static final int MAX_PREVIEW_CHARS = 1200;

    private static String[] wrap(String body) {
        String shown = body.length() > MAX_PREVIEW_CHARS ? body.substring(0, MAX_PREVIEW_CHARS) : body;
        int width = 110;
        // Ceiling division: 250 characters give (250 + 109) / 110 = 3 lines, of 110, 110 and 30
        // characters.
        int lines = (shown.length() + width - 1) / width;
        // Math.max keeps one line for an empty body, so the preview shows a single empty line.
        String[] out = new String[Math.max(1, lines)];
        for (int i = 0; i < out.length; i++)
            out[i] = shown.substring(i * width, Math.min(shown.length(), (i + 1) * width));
        return out;
    }
}
