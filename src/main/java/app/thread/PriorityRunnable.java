/*
 * Wraps a task so that it runs after the current thread's priority is set to 0 through
 * android.os.Process.
 */
package app.thread;

import android.os.Process;

final class PriorityRunnable implements Runnable {
    final private Runnable task;

    @Override
    public final void run() {
        Process.setThreadPriority(0);
        task.run();
    }

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
    }
}
