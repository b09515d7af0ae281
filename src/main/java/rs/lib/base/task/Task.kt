/*
 * Base for asynchronous jobs: start() calls the subclass's doStart(), which later ends with done()
 * or errorFinish(). Either one marks the task finished and then notifies the single callback, with
 * error already set when the callback runs.
 */
package rs.lib.base.task

import rs.lib.RsError

abstract class Task {
    interface Callback {
        fun onFinish(event: TaskEvent)
    }

    var onFinishCallback: Callback? = null
    var error: RsError? = null
        private set
    var isFinished = false
        private set

    fun start() = doStart()

    protected abstract fun doStart()

    protected fun done() {
        isFinished = true
        onFinishCallback?.onFinish(TaskEvent(this))
    }

    protected fun errorFinish(error: RsError) {
        this.error = error
        done()
    }
}

class TaskEvent(val task: Task)
