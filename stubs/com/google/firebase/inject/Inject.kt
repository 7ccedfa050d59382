// Replaces Firebase's component injection interfaces.
package com.google.firebase.inject

fun interface Provider<T> {
    fun get(): T
}

interface Deferred {
    fun interface DeferredHandler<T> {
        fun handle(provider: Provider<T>)
    }
}
