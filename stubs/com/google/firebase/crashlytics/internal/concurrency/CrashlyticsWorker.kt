// Replaces Crashlytics' worker continuations.
package com.google.firebase.crashlytics.internal.concurrency

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task

object CrashlyticsWorker {
    fun runAfter(runnable: Runnable, task: Task<Any?>): Any? {
        runnable.run()
        return null
    }

    fun continueOnSuccess(continuation: SuccessContinuation<Any, Any>, task: Task<Any?>): Task<Any?> =
        if (task.isSuccessful) continuation.then(task.result) else task
}
