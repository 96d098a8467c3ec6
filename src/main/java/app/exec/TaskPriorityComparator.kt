/*
 * Orders queued Runnables through PrioritizedTask.compareTo, placing PrioritizedTasks ahead of any
 * other Runnable.
 */
package app.exec

import java.util.Comparator

class TaskPriorityComparator : Comparator<Runnable> {

    override fun compare(o1: Runnable, o2: Runnable): Int {
        if (o1 is PrioritizedTask) return o1.compareTo(o2)
        return if (o2 is PrioritizedTask) 1 else 0
    }
}
