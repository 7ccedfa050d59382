// Replaces Firestore's bundle-load progress and listener, and the in-app purchase reply completer.
package com.google.firebase.firestore

import android.util.Log

data class LoadBundleTaskProgress(val documentsLoaded: Int, val totalDocuments: Int)

interface OnProgressListener<T> {
    fun onProgress(progress: T)
}

/** Completes a reply to Dart; kind 28 logs a failure. */
class ReplyCompleter(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        val failure = result.exceptionOrNull()
        if (kind == 28 && failure != null) Log.e("InAppPurchasePlugin", "Dart reply failed: ${failure.message}", failure)
    }
}
