// Stand-in for a Paper server's scheduler: main-thread tasks run when the host ticks; async ones on a thread pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean asynchronous;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long period, boolean asynchronous) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.asynchronous = asynchronous;
        }

        Task queue(long delay) {
            synchronized (tasks) {
                nextTick = currentTick + Math.max(1, delay);
                tasks.add(this);
            }
            return this;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }
    }

    /** Runs one server tick: every main-thread task that is due, on the calling thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextTick > currentTick) continue;
                due.add(task);
                if (task.period > 0) task.nextTick = currentTick + task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled || !task.plugin.isEnabled()) continue;
            if (task.asynchronous) {
                async.execute(task.runnable);
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().severe("Task #" + task.id + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new Task(plugin, task, 0, false).queue(0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return new Task(plugin, task, 0, false).queue(delay);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, Math.max(1, period), false).queue(delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The runnable goes to the pool at once and the returned task is never queued, so
        // cancelling it does not stop the run, unlike Bukkit, where cancelling an async task
        // before it starts keeps it from running.
        async.execute(task);
        return new Task(plugin, task, 0, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, Math.max(1, period), true).queue(delay);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task task : new ArrayList<>(tasks)) if (task.plugin == plugin) task.cancel();
        }
    }
}
