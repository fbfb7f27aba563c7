/*
 * Lazily created, process-wide thread pool that runs submitted Runnables. Core threads also time
 * out after 30 idle seconds, so an idle pool holds no threads.
 */
package xyz.britetra.space.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {

    // 当前设备的处理器线程数(核心数)
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    // 核心线程数最多为4，保底2
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    // 最多线程数
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    // 存放任务的阻塞队列，队列最多缓存128个任务
    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<>(128);

    // 创建线程工厂
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Numbers the threads from 1 upward across the whole pool.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    // 线程池对象
    private ThreadPoolExecutor executor;

    private static ThreadPoolManager instance;

    private ThreadPoolManager() {
        // CallerRunsPolicy runs a task on the submitting thread when the queue is full and all
        // MAX_POOL_SIZE threads are busy, so that load slows the caller instead of dropping work.
        executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 30L, TimeUnit.SECONDS, POOL_QUEUE, threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Synchronized so that concurrent first calls still create one pool.
     */
    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    /**
     * Returns false without queuing anything when runnable is null; otherwise it hands the task to
     * the pool and returns true.
     */
    public boolean execute(Runnable runnable) throws RejectedExecutionException {
        if (executor != null && runnable != null) {
            executor.execute(runnable);
            return true;
        } else {
            return false;
        }
    }
}
