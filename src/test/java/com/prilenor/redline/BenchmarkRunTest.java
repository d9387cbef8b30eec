/*
 * Drives the /redline command through TestServer, with the test thread ticking the server, and
 * checks a full run, a refused second run, and that both a cancel and a server stop leave the
 * bench world as they found it. The cancel and stop tests share two helpers: runIntoEntityAi ticks
 * a run until the entity-ai workload is live, and assertPutBack checks that its mobs, pad blocks
 * and chunk ticket are gone. Console replies pile up in server.said in the order they were sent,
 * so each "last line" check relies on status being the latest command.
 */
package com.prilenor.redline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /redline run, status, cancel and stop on the stand-in server (jobs 5, 6, 7 and 10). */
class BenchmarkRunTest {

    /**
     * JUnit gives each test its own fresh directory, so reports written by one test are never seen
     * by another.
     */
    @TempDir
    Path root;

    @Test
    void fullRunEndsWithItsDiagnosisAndReport() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.command("redline run");
            // Ticks until the report line appears, up to 20,000 ticks; tickUntil throws an
            // AssertionError if the line never comes.
            server.tickUntil(() -> server.saidContaining("JSON report:"), 20_000);

            // "chunk-generation " keeps its trailing space so its prefix match cannot also accept
            // the chunk-generation-parallel line; each name needs a line that also carries a p95
            // figure.
            for (String test : new String[]{"chunk-generation ", "chunk-generation-parallel", "cpu-parallel",
                    "disk-fsync", "entity-ai", "hoppers", "redstone", "explosions"})
                assertTrue(server.said.stream().anyMatch(s -> s.startsWith("[Redline] " + test) && s.contains("p95")), test);
            assertTrue(server.saidContaining("Arena ready (1369 chunks)."));
            assertTrue(server.saidContaining("chunks resident"));
            assertTrue(server.saidContaining("=== Redline complete ("));
            assertTrue(server.saidContaining("VERDICT: "));
            assertTrue(server.saidContaining("Under load: GC "));
            String reportLine = server.said.stream().filter(s -> s.contains("JSON report:")).findFirst().orElseThrow();
            // The path is everything after the first ": " in the line; "[Redline]" contains no
            // colon, so the split falls right after "JSON report".
            Path report = Path.of(reportLine.substring(reportLine.indexOf(": ") + 2));
            assertTrue(Files.readString(report).contains("\"entity-ai\""));

            // Status must be the very last line said and read idle, showing the finished run has
            // let go of its state.
            server.command("redline status");
            assertEquals("Redline: idle", server.said.get(server.said.size() - 1));
        }
    }

    @Test
    void secondRunIsRefusedWhileOneIsLive() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.command("redline run");
            // Five ticks are enough to get the run going while, as the status check below shows,
            // it is still in WARMUP.
            for (int i = 0; i < 5; i++) server.host.tick();
            server.command("redline run");
            assertTrue(server.saidContaining("Redline: a benchmark is already running."));
            server.command("redline status");
            assertTrue(server.said.get(server.said.size() - 1).startsWith("Redline: WARMUP ("));
            // Ends the live run before close() stops the server.
            server.command("redline cancel");
        }
    }

    /** Starts a run and ticks it into entity-ai, with its mobs spawned, its pad built and its chunks held. */
    private static World runIntoEntityAi(TestServer server) {
        server.command("redline run");
        World world = Bukkit.getWorld("redline_bench");
        // More than 300 entities in the bench world is the sign that entity-ai has spawned its
        // mobs.
        server.tickUntil(() -> world.getEntities().size() > 300, 20_000);
        server.command("redline status");
        assertTrue(server.said.get(server.said.size() - 1).contains("entity-ai"));
        // air() reads the block high above the pad, so a different block at y 99 means the pad has
        // been built.
        assertFalse(world.getBlockAt(100_000, 99, 100_000).getBlockData().equals(air(world)), "the pad is built");
        // Block x and z 100_000 lie in chunk 6250 (100_000 / 16 = 6250); a refused unload means a
        // ticket is holding it.
        assertFalse(world.unloadChunk(6250, 6250, false), "the workload holds its chunks");
        return world;
    }

    private static BlockData air(World world) {
        return world.getBlockAt(100_000, 200, 100_000).getBlockData();
    }

    /** No entity, no changed block on the pad and no chunk ticket left. */
    private static void assertPutBack(World world) {
        assertEquals(0, world.getEntities().size());
        // Samples the pad on a diagonal every 6 blocks from -24 to 24, at the five heights 99 to
        // 103.
        for (int d = -24; d <= 24; d += 6)
            for (int y = 99; y <= 103; y++)
                assertEquals(air(world), world.getBlockAt(100_000 + d, y, 100_000 - d).getBlockData());
        // The unload succeeding shows that no plugin ticket is left on the pad's chunk.
        assertTrue(world.unloadChunk(6250, 6250, false), "no ticket holds the chunk");
    }

    @Test
    void cancelMidWorkloadPutsTheWorldBack() throws Exception {
        try (TestServer server = new TestServer(root)) {
            World world = runIntoEntityAi(server);

            server.command("redline cancel");

            assertTrue(server.saidContaining("Redline: cancelled."));
            assertPutBack(world);
            server.command("redline status");
            assertEquals("Redline: idle", server.said.get(server.said.size() - 1));
        }
    }

    @Test
    void stopMidRunCleansUpAndDisables() throws Exception {
        try (TestServer server = new TestServer(root)) {
            World world = runIntoEntityAi(server);

            // Stopping the host instead of sending cancel exercises the plugin's disable path in
            // the middle of a run.
            server.host.stop();

            assertFalse(server.plugin.isEnabled());
            assertPutBack(world);
            // 300 more ticks give any scheduled task left behind the chance to spawn entities
            // again; the count must stay at zero.
            for (int i = 0; i < 300; i++) server.host.tick();
            assertEquals(0, world.getEntities().size(), "nothing runs after the stop");
            // A run that is stopped writes no report, so the reports directory must not even
            // exist.
            assertFalse(Files.exists(server.plugin.getDataFolder().toPath().resolve("reports")));
        }
    }
}
