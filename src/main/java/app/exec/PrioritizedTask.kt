/*
 * Wraps a Runnable with a priority and creation time so a priority queue can order it: higher
 * priority first, and any PrioritizedTask ahead of other objects.
 */
package app.exec

class PrioritizedTask(private val priority: Int, private val task: Runnable) : Runnable {

    private val createdAt = System.currentTimeMillis()

    operator fun compareTo(o: Any): Int {
        if (o is PrioritizedTask) {
            return if (o.priority != priority) {
                o.priority - priority
            } else {
                // Ties look up fifoPriorities, so only priorities 0 to 5 may tie; e.g. equal
                // priority-2 tasks run newest first, and equal priority-5 tasks run oldest first.
                if (fifoPriorities[priority]) {
                    (createdAt - o.createdAt).toInt()
                } else {
                    (o.createdAt - createdAt).toInt()
                }
            }
        }
        return -1
    }

    override fun run() = task.run()

    companion object {
        private val fifoPriorities = booleanArrayOf(
            true, true, false, false, false, true
        )
    }
}
