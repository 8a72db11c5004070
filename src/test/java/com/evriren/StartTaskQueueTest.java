/*
 * Checks StartTaskQueue from outside. Tasks added with add and addAsync run in the order added
 * once run is called, and an async task runs on a thread other than the main looper's. A task
 * added with false as its third argument holds the queue until continueRun is called, and clear
 * drops the tasks not yet run.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Looper;

import com.evriren.stub.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTaskQueueTest {
    /**
     * Synchronized because async tasks append from a worker thread while the test thread reads the
     * list.
     */
    private final List<String> mRan = Collections.synchronizedList(new ArrayList<>());
    private final StartTaskQueue mQueue = new StartTaskQueue();

    private Runnable task(String name) {
        return () -> mRan.add(name);
    }

    @Test
    public void runsTasksInOrderAsyncOnesOnAWorker() {
        // A one-slot array lets the lambda record the worker's thread name for the later check.
        final String[] asyncThread = new String[1];
        mQueue.add(task("a"));
        mQueue.addAsync(() -> {
            asyncThread[0] = Thread.currentThread().getName();
            mRan.add("b");
        }, 20);
        mQueue.add(task("c"), 30, true);
        mQueue.addAsync(task("d"));
        mQueue.run(10);
        DeviceStandIn.idle(300);
        assertEquals(List.of("a", "b", "c", "d"), mRan);
        assertNotEquals(Looper.getMainLooper().getThread().getName(), asyncThread[0]);
    }

    @Test
    public void aHoldingTaskWaitsForContinueRunAlsoFromInside() {
        mQueue.add(task("held"), 0, false);
        // This task calls continueRun itself, so once the outside continueRun releases "held", it
        // releases itself and "last" follows.
        mQueue.add(() -> { mRan.add("self"); mQueue.continueRun(); }, 0, false);
        mQueue.add(task("last"));
        mQueue.run(0);
        DeviceStandIn.idle(100);
        assertEquals(List.of("held"), mRan);

        mQueue.continueRun();
        DeviceStandIn.idle(100);
        assertEquals(List.of("held", "self", "last"), mRan);
    }

    @Test
    public void clearDropsWhatIsPending() {
        mQueue.add(() -> { mRan.add("a"); mQueue.clear(); });
        mQueue.add(task("b"));
        mQueue.run(0);
        DeviceStandIn.idle(100);
        assertEquals(List.of("a"), mRan);
    }
}
