// Stand-in for Paper's API, written for this project.
package org.bukkit.scheduler;

public final class BukkitTask {
    final Runnable runnable;
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(Runnable runnable, long nextRun, long period) {
        this.runnable = runnable;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
