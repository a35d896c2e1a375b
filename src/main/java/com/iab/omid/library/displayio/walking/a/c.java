/*
 * Runs tasks strictly one at a time. b(task) passes this object to the task, enqueues it, and
 * starts the queue when nothing is current. The callback a(task) clears the current task and
 * starts the next one.
 */
package com.iab.omid.library.displayio.walking.a;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c implements b.a {
    private final BlockingQueue<Runnable> a = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor b;
    private final ArrayDeque<b> c = new ArrayDeque<>();
    /**
     * Null means no task is in flight, and b(task) checks this before starting one.
     */
    private b d = null;

    public c() {
        // One core and one maximum thread, so handed-off work runs serially.
        this.b = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, this.a);
    }

    // Starts the next queued task, if any, on the single-thread executor.
    private void a() {
        // poll gives null on an empty deque, which leaves d null so the next b(task) starts at
        // once.
        b task = this.c.poll();
        this.d = task;
        if (task != null) {
            task.a(this.b);
        }

    }

    public void b(b task) {
        task.a(this);
        this.c.add(task);
        if (this.d == null) {
            this.a();
        }

    }

    @Override
    public void a(b task) {
        // The argument is ignored, and whatever is current is cleared.
        this.d = null;
        this.a();
    }
}
