/*
 * Runs tasks on two fixed-size pools, each fed by a PriorityBlockingQueue ordered by
 * TaskPriorityComparator: a CPU pool with twice the core count and an I/O pool with one more than
 * it. The companion's execute and executeIo wrap a Runnable at default priority 5 and hand it to
 * one shared instance.
 */
package app.exec

import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TaskExecutor {
    private val cpuPool: ThreadPoolExecutor
    private val ioPool: ThreadPoolExecutor

    init {
        val coreCount = Runtime.getRuntime().availableProcessors()
        val cpuWork = PriorityBlockingQueue<Runnable>(128, TaskPriorityComparator())
        val ioWork = PriorityBlockingQueue<Runnable>(128, TaskPriorityComparator())
        // Priority only orders tasks that are waiting; until core size is reached, each new task
        // starts its own thread.
        cpuPool = ThreadPoolExecutor(coreCount * 2, coreCount * 2, 10L, TimeUnit.SECONDS, cpuWork)
        ioPool = ThreadPoolExecutor(coreCount + 1, coreCount + 1, 1L, TimeUnit.SECONDS, ioWork)
    }

    fun executeOnCpu(runnable: PrioritizedTask) {
        if (cpuPool.isShutdown) return
        cpuPool.execute(runnable)
    }

    fun executeOnIo(runnable: PrioritizedTask) {
        if (ioPool.isShutdown) return
        ioPool.execute(runnable)
    }

    companion object {
        private val INSTANCE = TaskExecutor()

        fun execute(runnable: Runnable, priority: Int = 5) {
            INSTANCE.executeOnCpu(PrioritizedTask(priority, runnable))
        }

        fun executeIo(runnable: Runnable, priority: Int = 5) {
            INSTANCE.executeOnIo(PrioritizedTask(priority, runnable))
        }
    }
}
