/*
 * Wraps a CountDownLatch sized to the number of runnables handed out; release counts it down by
 * one.
 */
package app.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * Tracks runnables handed to workers: each finished one releases once, and a waiter can await
 * the latch until all are done.
 */
public final class ReleasableTask {
    public final CountDownLatch pending;

    public ReleasableTask(int count) {
        // A negative count makes the latch constructor throw. A count of 0 lets waiters pass at
        // once, and releases after the count reaches zero have no effect.
        this.pending = new CountDownLatch(count);
    }

    public void release() {
        pending.countDown();
    }
}
