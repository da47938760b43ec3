/*
 * Chooses the right scheduler for the running server and hands every caller a single task handle
 * to cancel or check. A static initializer decides once, at class load, whether Folia is present,
 * and each public method checks that flag to pick a Folia scheduler or the Bukkit scheduler. Tick
 * delays and periods are clamped to at least one tick before dispatch, except on the Folia async
 * path, which gets the raw ticks and converts them to milliseconds itself. The Folia calls live in
 * a nested helper, and both backends' task objects are wrapped behind the same interface so
 * callers never handle a BukkitTask or ScheduledTask directly.
 */
package fr.quanevel.HeadDrop.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Adaptateur de scheduling compatible Paper / Folia.
 * <p>
 * Détection automatique de Folia via {@code io.papermc.paper.threadedregions.RegionizedServer}.
 * <ul>
 *   <li>Sur Folia : utilise l'{@code EntityScheduler}, le {@code GlobalRegionScheduler},
 *       le {@code RegionScheduler}, le {@code AsyncScheduler}.</li>
 *   <li>Sur Paper / Spigot : délègue au {@link org.bukkit.scheduler.BukkitScheduler}.</li>
 * </ul>
 *
 * <p>Pour l'AsyncScheduler de Folia, les délais et périodes en ticks sont convertis en ms
 * (1 tick = 50 ms).
 */
public final class SchedulerAdapter {

    /**
     * Set exactly once by the static block below and never changed, so every call in the process
     * takes the same backend.
     */
    private static final boolean IS_FOLIA;

    static {
        boolean folia;
        try {
            // Only the lookup matters, not the returned class; finding this Folia-only class is
            // taken as proof that Folia is running.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (final ClassNotFoundException ignored) {
            // A missing class is an expected outcome on Paper or Spigot, not an error, so it just
            // selects the Bukkit path.
            folia = false;
        }
        IS_FOLIA = folia;
    }

    /**
     * Private constructor: the class only exposes static entry points and is never instantiated.
     */
    private SchedulerAdapter() {}

    /** Détecte si l'implémentation Folia est active. */
    public static boolean isFolia() {
        return IS_FOLIA;
    }

    // ---------------------------------------------------------------------
    // Entity scheduler
    // ---------------------------------------------------------------------

    /**
     * Schedule une tâche à exécuter au prochain tick pour une entité.
     *
     * @param plugin       plugin propriétaire
     * @param entity       l'entité ciblée (peut être invalide/removed)
     * @param task         l'action principale
     * @param retired      appelé si l'entité a été retirée avant exécution (cleanup)
     * @return la tâche planifiée
     */
    public static SchedulerTask runEntity(final Plugin plugin, final Entity entity,
                                          final Runnable task, final Runnable retired) {
        // On Folia the task runs on the entity's own scheduler, and the retired callback may run
        // instead if the entity is removed first.
        if (IS_FOLIA) {
            return FoliaScheduler.runEntity(plugin, entity, task, retired);
        }
        // On Bukkit the entity and the retired callback are ignored: the task runs on the main
        // thread next tick whether or not the entity still exists.
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTask(plugin, task));
    }

    /**
     * Schedule une tâche différée pour une entité.
     */
    public static SchedulerTask runEntityDelayed(final Plugin plugin, final Entity entity,
                                                 final Runnable task, final Runnable retired,
                                                 final long delayTicks) {
        // A delay of zero or below becomes one tick, e.g. 0 or -5 both give 1, so both backends
        // get the same minimum.
        final long delay = Math.max(1L, delayTicks);
        if (IS_FOLIA) {
            return FoliaScheduler.runEntityDelayed(plugin, entity, task, retired, delay);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    /**
     * Schedule une tâche répétitive pour une entité.
     */
    public static SchedulerTask runEntityTimer(final Plugin plugin, final Entity entity,
                                               final Runnable task, final Runnable retired,
                                               final long delayTicks, final long periodTicks) {
        // Delay and period are clamped separately, so delay 0 and period 0 become a task that
        // first runs after 1 tick and then every tick.
        final long delay = Math.max(1L, delayTicks);
        final long period = Math.max(1L, periodTicks);
        if (IS_FOLIA) {
            return FoliaScheduler.runEntityTimer(plugin, entity, task, retired, delay, period);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    // ---------------------------------------------------------------------
    // Async scheduler
    // ---------------------------------------------------------------------

    /**
     * Schedule une tâche asynchrone. Sur Folia : runNow().
     */
    public static SchedulerTask runAsync(final Plugin plugin, final Runnable task) {
        // On Folia this starts at once through the async scheduler's runNow instead of being
        // queued on the Bukkit scheduler.
        if (IS_FOLIA) {
            return FoliaScheduler.runAsync(plugin, task);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /**
     * Schedule une tâche asynchrone avec un délai en ticks (converti en ms = 50ms/tick sur Folia).
     */
    public static SchedulerTask runAsyncDelayed(final Plugin plugin, final Runnable task,
                                                final long delayTicks) {
        // The raw tick count is passed on unclamped; FoliaScheduler turns it into milliseconds
        // with its own 50 ms floor.
        if (IS_FOLIA) {
            return FoliaScheduler.runAsyncDelayed(plugin, task, delayTicks);
        }
        // Only the Bukkit branch clamps here, so 0 ticks becomes 1 tick on Bukkit and 50 ms on
        // Folia, about the same wait.
        return new BukkitTaskWrapper(
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, Math.max(1L, delayTicks)));
    }

    /**
     * Schedule une tâche asynchrone répétitive.
     */
    public static SchedulerTask runAsyncTimer(final Plugin plugin, final Runnable task,
                                              final long delayTicks, final long periodTicks) {
        // Like runAsyncDelayed, the Folia branch receives unclamped ticks and converts both values
        // to milliseconds.
        if (IS_FOLIA) {
            return FoliaScheduler.runAsyncTimer(plugin, task, delayTicks, periodTicks);
        }
        return new BukkitTaskWrapper(
                Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task,
                        Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    // ---------------------------------------------------------------------
    // Global region scheduler
    // ---------------------------------------------------------------------

    /**
     * Tâche globale synchrone (équivalent du main thread Bukkit).
     */
    public static SchedulerTask runGlobal(final Plugin plugin, final Runnable task) {
        // On Folia this uses the global region scheduler, which is not tied to any entity or
        // location.
        if (IS_FOLIA) {
            return FoliaScheduler.runGlobal(plugin, task);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTask(plugin, task));
    }

    public static SchedulerTask runGlobalDelayed(final Plugin plugin, final Runnable task,
                                                 final long delayTicks) {
        // Clamped before branching, so the Folia global scheduler and runTaskLater both receive a
        // delay of at least one tick.
        final long delay = Math.max(1L, delayTicks);
        if (IS_FOLIA) {
            return FoliaScheduler.runGlobalDelayed(plugin, task, delay);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    public static SchedulerTask runGlobalTimer(final Plugin plugin, final Runnable task,
                                               final long delayTicks, final long periodTicks) {
        final long delay = Math.max(1L, delayTicks);
        final long period = Math.max(1L, periodTicks);
        if (IS_FOLIA) {
            return FoliaScheduler.runGlobalTimer(plugin, task, delay, period);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    // ---------------------------------------------------------------------
    // Region scheduler (location-bound)
    // ---------------------------------------------------------------------

    /**
     * Tâche synchrone ancrée à une location (block / region).
     * Sur Bukkit : la location est ignorée, la tâche tourne sur le main thread.
     */
    public static SchedulerTask runAtLocationDelayed(final Plugin plugin, final Location location,
                                                      final Runnable task, final long delayTicks) {
        // On Folia the location decides which region thread runs the task; the Bukkit branch only
        // uses the clamped delay.
        final long delay = Math.max(1L, delayTicks);
        if (IS_FOLIA) {
            return FoliaScheduler.runAtLocationDelayed(plugin, location, task, delay);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    /**
     * Variante répétitive de {@link #runAtLocationDelayed}.
     */
    public static SchedulerTask runAtLocationTimer(final Plugin plugin, final Location location,
                                                    final Runnable task, final long delayTicks,
                                                    final long periodTicks) {
        // Clamping as in runEntityTimer; on Folia the task then repeats on the region that owns
        // the location.
        final long delay = Math.max(1L, delayTicks);
        final long period = Math.max(1L, periodTicks);
        if (IS_FOLIA) {
            return FoliaScheduler.runAtLocationTimer(plugin, location, task, delay, period);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
    }

    // ---------------------------------------------------------------------
    // Implémentations internes
    // ---------------------------------------------------------------------

    /** Wrapper d'abstraction pour ne pas fuiter les types Bukkit/Folia au reste du code. */
    public interface SchedulerTask {
        /**
         * Cancelling a handle whose underlying task is null does nothing rather than throwing.
         */
        void cancel();
        boolean isCancelled();
    }

    /**
     * Wraps a BukkitTask; a null task is reported as already cancelled so callers need no null
     * check.
     */
    private static final class BukkitTaskWrapper implements SchedulerTask {
        private final BukkitTask task;
        BukkitTaskWrapper(final BukkitTask task) { this.task = task; }
        @Override
        public void cancel() { if (task != null) task.cancel(); }
        @Override
        public boolean isCancelled() { return task == null || task.isCancelled(); }
    }

    /**
     * Holds every call into the Folia schedulers and is only reached when IS_FOLIA is true; delays
     * arrive already clamped except on the async paths.
     */
    private static final class FoliaScheduler {
        static SchedulerTask runEntity(final Plugin plugin, final Entity entity,
                                       final Runnable task, final Runnable retired) {
            // The lambda turns the plain Runnable into the Consumer of ScheduledTask that Folia
            // expects, ignoring the handle it is given.
            final ScheduledTask s = entity.getScheduler().run(plugin, st -> task.run(), retired);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runEntityDelayed(final Plugin plugin, final Entity entity,
                                              final Runnable task, final Runnable retired,
                                              final long delayTicks) {
            // The retired callback is passed through so cleanup can run if the entity is gone
            // before the delay ends.
            final ScheduledTask s = entity.getScheduler().runDelayed(plugin, st -> task.run(),
                    retired, delayTicks);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runEntityTimer(final Plugin plugin, final Entity entity,
                                            final Runnable task, final Runnable retired,
                                            final long delayTicks, final long periodTicks) {
            // Fixed rate on the entity scheduler: the first run comes after delayTicks and each
            // later run every periodTicks.
            final ScheduledTask s = entity.getScheduler().runAtFixedRate(plugin, st -> task.run(),
                    retired, delayTicks, periodTicks);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runAsync(final Plugin plugin, final Runnable task) {
            // Starts immediately on Folia's async scheduler, with no tick delay.
            final ScheduledTask s = Bukkit.getAsyncScheduler().runNow(plugin, st -> task.run());
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runAsyncDelayed(final Plugin plugin, final Runnable task,
                                             final long delayTicks) {
            // One tick is counted as 50 ms, with a 50 ms floor: 20 ticks gives 1000 ms, while 0 or
            // negative ticks give 50 ms.
            final long ms = Math.max(50L, delayTicks * 50L);
            final ScheduledTask s = Bukkit.getAsyncScheduler().runDelayed(plugin, st -> task.run(),
                    ms, TimeUnit.MILLISECONDS);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runAsyncTimer(final Plugin plugin, final Runnable task,
                                           final long delayTicks, final long periodTicks) {
            // Delay and period are converted on their own, e.g. delay 0 and period 40 give 50 ms
            // then 2000 ms.
            final long initialMs = Math.max(50L, delayTicks * 50L);
            final long periodMs = Math.max(50L, periodTicks * 50L);
            final ScheduledTask s = Bukkit.getAsyncScheduler().runAtFixedRate(plugin,
                    st -> task.run(), initialMs, periodMs, TimeUnit.MILLISECONDS);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runGlobal(final Plugin plugin, final Runnable task) {
            // Runs on the next tick of the global region, the Folia replacement for main-thread
            // work.
            final ScheduledTask s = Bukkit.getGlobalRegionScheduler().run(plugin, st -> task.run());
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runGlobalDelayed(final Plugin plugin, final Runnable task, final long delayTicks) {
            // Receives a delay already clamped to at least one tick by runGlobalDelayed.
            final ScheduledTask s = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                    st -> task.run(), delayTicks);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runGlobalTimer(final Plugin plugin, final Runnable task,
                                            final long delayTicks, final long periodTicks) {
            final ScheduledTask s = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                    st -> task.run(), delayTicks, periodTicks);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runAtLocationDelayed(final Plugin plugin, final Location location,
                                                   final Runnable task, final long delayTicks) {
            // Bound to the region that owns the given location, so the task may run off the global
            // region thread.
            final ScheduledTask s = Bukkit.getRegionScheduler().runDelayed(plugin, location,
                    st -> task.run(), delayTicks);
            return new FoliaTaskWrapper(s);
        }

        static SchedulerTask runAtLocationTimer(final Plugin plugin, final Location location,
                                                 final Runnable task, final long delayTicks,
                                                 final long periodTicks) {
            // Repeats on the region that owns the location, with delay and period already clamped
            // by runAtLocationTimer.
            final ScheduledTask s = Bukkit.getRegionScheduler().runAtFixedRate(plugin, location,
                    st -> task.run(), delayTicks, periodTicks);
            return new FoliaTaskWrapper(s);
        }
    }

    /**
     * Same null-tolerant contract as BukkitTaskWrapper, applied to Folia's ScheduledTask.
     */
    private static final class FoliaTaskWrapper implements SchedulerTask {
        private final ScheduledTask task;
        FoliaTaskWrapper(final ScheduledTask task) { this.task = task; }
        @Override
        public void cancel() { if (task != null) task.cancel(); }
        /**
         * A null handle counts as cancelled, so callers can poll every SchedulerTask the same way
         * on either backend.
         */
        @Override
        public boolean isCancelled() { return task == null || task.isCancelled(); }
    }
}
