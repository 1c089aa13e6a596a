/*
 * Builds two process-wide executors at class load: a bounded business pool for asynchronous work
 * and a two-thread scheduler for delayed tasks. scheduleDelay runs work on the scheduler,
 * getThreadPoolStatus reports on the business pool, and shutdown stops the scheduler before the
 * business pool. Both pools use daemon threads at priority NORM_PRIORITY - 1, which is 4, so they
 * never keep the JVM alive on their own.
 */
package robot.zp.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池配置类
 */
public class ThreadPoolConfig {
    
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolConfig.class);
    
    // 核心线程数
    private static final int CORE_POOL_SIZE = 5;
    
    // 最大线程数
    private static final int MAX_POOL_SIZE = 20;
    
    // 线程空闲时间（秒）
    private static final long KEEP_ALIVE_TIME = 60L;
    
    // 队列大小
    private static final int QUEUE_CAPACITY = 5000;
    
    // 业务线程池 - 用于异步任务处理
    private static final ExecutorService BUSINESS_THREAD_POOL = new ThreadPoolExecutor(
        CORE_POOL_SIZE,
        MAX_POOL_SIZE,
        KEEP_ALIVE_TIME,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(QUEUE_CAPACITY),
        new ThreadFactory() {
            // Threads are numbered from 1, giving RobotBusinessThread-1, RobotBusinessThread-2 and
            // so on; the atomic counter keeps the names unique when threads are created
            // concurrently.
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RobotBusinessThread-" + threadNumber.getAndIncrement());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        },
        new ThreadPoolExecutor.CallerRunsPolicy() // 队列满时由调用者线程执行任务
    );
    
    // 定时任务线程池
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(
        2,
        new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RobotScheduledThread-" + threadNumber.getAndIncrement());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        }
    );
    
    /**
     * 获取业务线程池
     * @return ExecutorService
     */
    public static ExecutorService getBusinessThreadPool() {
        // The pool keeps 5 core threads and queues further tasks. Only once all 5000 queue slots
        // are full does it add threads, up to 20, and it retires the extra threads after 60 idle
        // seconds. With 20 busy threads and a full queue, CallerRunsPolicy runs the task on the
        // submitting thread. After shutdown, that policy drops the task without running it.
        return BUSINESS_THREAD_POOL;
    }
    
    /**
     * 获取定时任务线程池
     * @return ScheduledExecutorService
     */
    public static ScheduledExecutorService getScheduledExecutorService() {
        return SCHEDULED_EXECUTOR_SERVICE;
    }
    
    /**
     * 延迟执行任务
     * @param task 任务
     * @param delay 延迟时间
     * @param unit 时间单位
     */
    public static void scheduleDelay(Runnable task, long delay, TimeUnit unit) {
        log.debug("提交延迟任务: 延迟{} {}, 当前时间: {}", delay, unit, System.currentTimeMillis());
        // The returned ScheduledFuture is discarded, so callers cannot cancel the task. The
        // wrapper logs any Exception, so a failure is not left unseen inside that unread future.
        // After shutdown, schedule rejects new tasks with RejectedExecutionException.
        SCHEDULED_EXECUTOR_SERVICE.schedule(() -> {
            try {
                log.debug("执行延迟任务开始: 当前时间: {}", System.currentTimeMillis());
                task.run();
                log.debug("执行延迟任务完成: 当前时间: {}", System.currentTimeMillis());
            } catch (Exception e) {
                log.error("延迟任务执行异常: {}", e.getMessage(), e);
            }
        }, delay, unit);
    }
    
    /**
     * 优雅关闭线程池
     */
    public static void shutdown() {
        log.info("开始关闭线程池...");
        
        // 关闭定时任务线程池
        SCHEDULED_EXECUTOR_SERVICE.shutdown();
        try {
            // Waits up to 3 seconds and then interrupts whatever is still running; with the
            // 5-second wait for the business pool, shutdown can block for about 8 seconds.
            if (!SCHEDULED_EXECUTOR_SERVICE.awaitTermination(3, TimeUnit.SECONDS)) {
                log.info("定时任务线程池强制关闭");
                SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
            }
        } catch (InterruptedException e) {
            // When interrupted, this forces shutdown and restores the interrupt flag so callers
            // still see it.
            SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        // 关闭业务线程池
        BUSINESS_THREAD_POOL.shutdown();
        try {
            if (!BUSINESS_THREAD_POOL.awaitTermination(5, TimeUnit.SECONDS)) {
                log.info("业务线程池强制关闭");
                BUSINESS_THREAD_POOL.shutdownNow();
            }
        } catch (InterruptedException e) {
            BUSINESS_THREAD_POOL.shutdownNow();
            Thread.currentThread().interrupt();
        }
        
        log.info("线程池关闭完成");
    }
    
    /**
     * 获取线程池状态信息
     * @return String 线程池状态
     */
    public static String getThreadPoolStatus() {
        // The cast holds because BUSINESS_THREAD_POOL is built as a ThreadPoolExecutor. The four
        // counts are read one after another while tasks keep running, so together they are a
        // snapshot that need not be consistent.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BUSINESS_THREAD_POOL;
        return String.format("线程池状态 - 核心:%d, 活跃:%d, 完成:%d, 队列:%d",
            executor.getCorePoolSize(),
            executor.getActiveCount(),
            executor.getCompletedTaskCount(),
            executor.getQueue().size()
        );
    }
}
