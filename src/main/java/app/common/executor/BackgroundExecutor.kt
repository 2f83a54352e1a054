package app.common.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks off the main thread. The type names the caller's queue; all share one pool.
 */
object BackgroundExecutor {
    /**
     * A cached pool starts a new thread whenever all its threads are busy, so tasks don't queue
     * behind each other.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool()

    @JvmStatic
    fun execute(type: Int, task: Runnable) {
        pool.execute(task)
    }
}
