/* Start of the stand-in Paper server: loads the plugin jar named on the command line, starts the
 * stand-in report service, ticks 20 times a second and reads console commands from standard input. */
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.command.CommandSender;
import standin.reports.ReportService;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin.jar <plugin jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });

        try {
            ReportService.start();
        } catch (Exception e) {
            HostServer.LOG.warning("The stand-in report service did not start, so uploads will fail: " + e);
        }
        HostServer server = new HostServer(Path.of(""), HostServer.VERSION);
        // The plugin jar is taken from the single command-line argument, whereas Paper loads every
        // jar it finds in its plugins folder.
        server.load(Path.of(args[0]));
        HostServer.LOG.info("Done. Type a command, or stop to shut down.");

        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // standard input closed: the server keeps running
            }
        }, "Console");
        console.setDaemon(true);
        console.start();

        CommandSender sender = message -> System.out.println(message);
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                // The stop command is caught here before dispatch, and the process exits straight
                // after server.stop(); in Paper, stop is a registered server command that goes
                // through normal dispatch.
                if (line.trim().equals("stop")) {
                    HostServer.LOG.info("Stopping the server");
                    server.stop();
                    System.exit(0);
                }
                server.dispatch(sender, line);
            }
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }
}
