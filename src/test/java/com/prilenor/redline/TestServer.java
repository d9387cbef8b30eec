package com.prilenor.redline;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import standin.host.HostServer;

/**
 * The stand-in server with the plugin loaded from its plugin.yml in target/classes, as the start
 * loads the jar; the test's thread is the tick thread. Keeps what the console was sent and what
 * was logged.
 */
final class TestServer implements AutoCloseable {
    final HostServer host;
    final JavaPlugin plugin;
    /**
     * Copy-on-write lists, because work off the tick thread can report while a test reads them.
     */
    final List<String> said = new CopyOnWriteArrayList<>();
    final List<String> logged = new CopyOnWriteArrayList<>();
    final CommandSender console = said::add;
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) { logged.add(record.getMessage()); }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    TestServer(Path root) throws Exception {
        this(root, HostServer.VERSION);
    }

    TestServer(Path root, String version) throws Exception {
        // The root logger receives every logger's records. close() removes the handler so one
        // test's capture does not run on into the next.
        Logger.getLogger("").addHandler(capture);
        host = new HostServer(root, version);
        plugin = host.load(Path.of("target/classes"));
    }

    void command(String line) {
        host.dispatch(console, line);
    }

    void tickUntil(BooleanSupplier done, int maxTicks) {
        // done is checked before each tick, so no tick runs when it already holds.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) host.tick();
        if (!done.getAsBoolean()) throw new AssertionError("not reached in " + maxTicks + " ticks");
    }

    /** Ticks in real time, for work done off the tick thread. */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 3000 rounds of at least 10 ms each give the 30 s that the failure message names.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            host.tick();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("not reached in 30s");
    }

    boolean saidContaining(String text) {
        return said.stream().anyMatch(s -> s.contains(text));
    }

    @Override
    public void close() {
        // Stopping before the handler is removed keeps shutdown messages in logged.
        host.stop();
        Logger.getLogger("").removeHandler(capture);
    }
}
