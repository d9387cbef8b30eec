/* Stand-in for the Paper server's scheduler: synchronous tasks run on the tick thread, counted in
 * ticks; asynchronous ones on a thread of their own. */
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class HostScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    /** Tasks scheduled since the last tick, from any thread; they join at the next tick. */
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server-async");
        t.setDaemon(true);
        return t;
    });
    private volatile long now;

    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long next, long period) {
            this.plugin = plugin;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                HostServer.LOG.log(Level.WARNING, "Task of " + plugin.getName() + " threw", t);
            }
        }
    }

    /**
     * No check that the plugin is enabled: Paper throws IllegalPluginAccessException when a
     * disabled plugin schedules a task, while this stub queues it.
     */
    private BukkitTask sync(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, now + Math.max(1, delay), period);
        added.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        Task task = new Task(plugin, body, 0, 0);
        async.execute(() -> {
            if (!task.cancelled) task.run();
        });
        return task;
    }

    void runDue(long tick) {
        now = tick;
        for (Task t; (t = added.poll()) != null; ) tasks.add(t);
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.next > tick) continue;
            t.run();
            if (t.period > 0) t.next = tick + t.period;
            else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /**
     * Asynchronous tasks are in neither list, so disabling a plugin does not stop its queued async
     * work, which Paper cancels along with its other pending tasks.
     */
    void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
        for (Task t : added) if (t.plugin == plugin) t.cancel();
    }
}
