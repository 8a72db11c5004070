package com.evriren;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

/**
 * Runs the activity's start tasks one after another. Plain tasks run on the UI thread, async ones
 * on a worker thread; each waits its delay (in ms) before it runs. A task added with
 * continueAfter false holds the queue until continueRun is called, also from inside the task.
 */
public class StartTaskQueue {
    private static class Task {
        final Runnable runnable;
        final int delayMs;
        final boolean continueAfter;
        final boolean async;

        Task(Runnable runnable, int delayMs, boolean continueAfter, boolean async) {
            this.runnable = runnable;
            this.delayMs = delayMs;
            this.continueAfter = continueAfter;
            this.async = async;
        }
    }

    private final ArrayDeque<Task> mTasks = new ArrayDeque<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Touched on the UI thread only.
    private boolean mPaused = false;

    public void add(Runnable task) {
        add(task, 0, true);
    }

    public void add(Runnable task, int delayMs, boolean continueAfter) {
        mTasks.add(new Task(task, delayMs, continueAfter, false));
    }

    public void addAsync(Runnable task) {
        addAsync(task, 0);
    }

    public void addAsync(Runnable task, int delayMs) {
        mTasks.add(new Task(task, delayMs, true, true));
    }

    public void run(int delayMs) {
        mHandler.postDelayed(this::runNext, delayMs);
    }

    /**
     * Resumes a queue held by a task added with continueAfter false. Any thread may call it; a
     * call while the queue is not held does nothing.
     */
    public void continueRun() {
        mHandler.post(() -> {
            if (mPaused) {
                mPaused = false;
                runNext();
            }
        });
    }

    /**
     * Drops every pending task; a task already running finishes.
     */
    public void clear() {
        mTasks.clear();
    }

    private void runNext() {
        final Task task = mTasks.poll();
        if (task == null)
            return;
        mHandler.postDelayed(() -> execute(task), task.delayMs);
    }

    private void execute(Task task) {
        if (task.async) {
            new Thread(() -> {
                task.runnable.run();
                mHandler.post(this::runNext);
            }, "StartTaskQueue").start();
            return;
        }
        mPaused = !task.continueAfter;
        task.runnable.run();
        if (!mPaused)
            runNext();
    }
}
