/*
 * Holds the app's shared I/O executor behind a memoizing supplier. The pool is built by the first
 * get() and every later call returns that same pool.
 */
package com.quavatro.cyvozo.base.utils.concurrent;

import com.quavatro.cyvozo.base.utils.guava.Supplier;
import com.quavatro.cyvozo.base.utils.guava.Suppliers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared thread pools, created on first use.
 */
public final class ThreadPools {
    private ThreadPools() {
    }

    /**
     * For blocking I/O such as network calls: a new thread when all are busy, idle threads end
     * after 60 seconds.
     */
    public static final Supplier<ExecutorService> IO_THREAD_POOL = Suppliers.memoize(new Supplier<ExecutorService>() {
        @Override
        public ExecutorService get() {
            final AtomicInteger count = new AtomicInteger();
            // With a core size of 0 and a SynchronousQueue nothing ever waits in a queue. Each
            // task either goes to an idle thread or starts a new one, and with no threads left the
            // pool holds none.
            return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            // The counter belongs to the single pool built here, so threads are
                            // named io-1, io-2 and so on, in creation order.
                            Thread thread = new Thread(runnable, "io-" + count.incrementAndGet());
                            // Daemon threads do not keep the JVM alive when other threads finish.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
        }
    });
}
