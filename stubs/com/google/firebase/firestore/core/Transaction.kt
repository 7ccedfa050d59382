// Replaces Firestore's transaction: it records the documents that its lookups read.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task

class Transaction {
    val readDocuments = ArrayList<Any?>()

    companion object {
        fun recordReads(transaction: Transaction, task: Task<Any?>): Any? {
            if (!task.isSuccessful) throw task.exception!!
            val documents = task.result as List<*>
            transaction.readDocuments.addAll(documents)
            return documents
        }
    }
}
