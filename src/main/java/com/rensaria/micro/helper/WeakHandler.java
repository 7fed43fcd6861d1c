/*
 * Posts delayed tasks to the main looper without the message queue holding them strongly. The
 * queued WeakRunnable reaches both this handler and the task only through weak references, while
 * the tasks list keeps each task alive. A task runs only if it is still in that list when its
 * message fires.
 */
package com.rensaria.micro.helper;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks on the main thread. The message queue reaches a task only through a weak
 * reference; this handler keeps the task until it runs or is removed.
 */
public class WeakHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    public boolean postDelayed(Runnable task, long delayMillis) {
        // This strong reference is what keeps an otherwise unreferenced task from being collected
        // before it fires.
        tasks.add(task);
        return handler.postDelayed(new WeakRunnable(this, task), delayMillis);
    }

    public void removeCallbacksAndMessages(Object token) {
        // A null token means remove every message, as Handler defines it, so the strong list is
        // emptied too.
        if (token == null) {
            tasks.clear();
        }
        handler.removeCallbacksAndMessages(token);
    }

    private static class WeakRunnable implements Runnable {
        private final WeakReference<WeakHandler> owner;
        private final WeakReference<Runnable> task;

        WeakRunnable(WeakHandler owner, Runnable task) {
            this.owner = new WeakReference<WeakHandler>(owner);
            this.task = new WeakReference<Runnable>(task);
        }

        @Override
        public void run() {
            WeakHandler weakHandler = owner.get();
            Runnable runnable = task.get();
            // remove() doubles as the still-wanted check and drops the strong reference before
            // running; a task posted twice is listed twice and runs twice.
            if (weakHandler != null && runnable != null && weakHandler.tasks.remove(runnable)) {
                runnable.run();
            }
        }
    }
}
