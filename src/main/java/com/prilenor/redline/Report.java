package com.prilenor.redline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import org.bukkit.plugin.Plugin;

/**
 * Writes a run's JSON report to the data folder's reports directory. The file holds the RunData and
 * nothing else; a figure that is not finite, the RunData's "not measured", is written as null.
 */
public final class Report {

    /** Names sort in the order the runs started: the start time, UTC, to the millisecond. */
    private static final DateTimeFormatter NAME =
            DateTimeFormatter.ofPattern("'redline-'yyyyMMdd-HHmmss-SSS'.json'").withZone(ZoneOffset.UTC);

    /** JSON has no NaN or infinity. */
    private static final JsonSerializer<Double> FINITE_OR_NULL =
            (value, type, context) -> Double.isFinite(value) ? new JsonPrimitive(value) : JsonNull.INSTANCE;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeAdapter(Double.class, FINITE_OR_NULL).create();

    private Report() {
    }

    /** Writes the report and returns its path. */
    public static Path write(Plugin plugin, RunData data) throws IOException {
        Path dir = plugin.getDataFolder().toPath().resolve("reports");
        // A no-op when the directory already exists.
        Files.createDirectories(dir);
        // startedIso must be an ISO-8601 instant such as "2026-12-12T08:00:01Z", or the parse
        // throws. Two runs started in the same millisecond get the same name, and the later write
        // replaces the earlier file.
        Path file = dir.resolve(NAME.format(Instant.parse(data.startedIso)));
        Files.writeString(file, GSON.toJson(data), StandardCharsets.UTF_8);
        return file;
    }
}
