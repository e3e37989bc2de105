// Stand-in for Paper's API, written for this project.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's main thread, counted in ticks of which there are 20 a second. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }

    private BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs one tick: every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun += task.period;
            } else {
                task.cancelled = true;
            }
            task.runnable.run();
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
