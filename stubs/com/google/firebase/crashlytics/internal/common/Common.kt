// Replaces Crashlytics' report coordinator and its latch helper.
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch

class SessionReportingCoordinator {
    val sentReports = ArrayList<Any?>()

    companion object {
        fun recordSentReport(coordinator: SessionReportingCoordinator, task: Task<Any?>): Boolean {
            // Keeps a sent report, where Crashlytics deletes its file.
            if (task.isSuccessful) coordinator.sentReports.add(task.result)
            return task.isSuccessful
        }
    }
}

object Utils {
    fun countDown(latch: CountDownLatch, task: Task<Any?>): Any? {
        latch.countDown()
        return null
    }
}
