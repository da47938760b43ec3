// Stand-in server: the tick scheduler; sync tasks run in tick(), async ones on a small daemon pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds tasks under this object's lock and moves on only when tick() is called, unlike a running
 * Bukkit server, which ticks by itself; each tick runs due sync tasks on the caller's thread,
 * ordered by due tick then id, and hands due async ones to a four-thread pool.
 */
public final class TickScheduler implements BukkitScheduler {
    private final Logger logger;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in async task");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> tasks = new ArrayList<>(); // guarded by this
    private long tick;
    private int ids;

    public TickScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException.
            if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
            this.id = ++ids;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + plugin.getDescription().getFullName() + " generated an exception", t);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        Task t = new Task(plugin, r, sync, delay, period);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    /** Starts at once on the pool, without waiting for a tick. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        synchronized (this) {
            t = new Task(plugin, task, false, 0, 0);
        }
        // Never added to tasks, so cancelTasks cannot cancel it, unlike Bukkit.
        pool.execute(t::run);
        return t;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
        tasks.removeIf(t -> t.cancelled);
    }

    public synchronized long currentTick() {
        return tick;
    }

    /** One server tick: runs the sync tasks now due (in order) and hands the due async ones to the pool. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.due <= tick).sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
            for (Task t : due) {
                if (t.period > 0) t.due = tick + t.period; else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.sync) t.run(); else pool.execute(t::run);
        }
    }

    public void shutdown() {
        synchronized (this) {
            tasks.forEach(Task::cancel);
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }
}
