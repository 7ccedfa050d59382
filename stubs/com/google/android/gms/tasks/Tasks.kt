// Stand-in for Play services tasks: a task that has already finished, with a result or an exception.
package com.google.android.gms.tasks

class Task<out T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful get() = exception == null

    /**
     * Calls the listener at once on the calling thread, unlike Play services, which posts it to
     * the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply { if (isSuccessful) listener.onSuccess(result as T) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { exception?.let(listener::onFailure) }
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}

fun interface SuccessContinuation<T, R> {
    fun then(result: T?): Task<R>
}

fun interface OnCompleteListener<in T> {
    fun onComplete(task: Task<T>)
}

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
