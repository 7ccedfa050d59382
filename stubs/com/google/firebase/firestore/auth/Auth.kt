// Replaces Firestore's token providers: each keeps the component it is handed.
package com.google.firebase.firestore.auth

import com.google.firebase.inject.Provider

class FirebaseAppCheckTokenProvider {
    var appCheck: Any? = null

    companion object {
        /**
         * Only keeps it; Firestore also adds a token listener.
         */
        fun handle(target: FirebaseAppCheckTokenProvider, provider: Provider<Any?>) { target.appCheck = provider.get() }
    }
}

class FirebaseAuthCredentialsProvider {
    var authProvider: Any? = null

    companion object {
        fun handle(target: FirebaseAuthCredentialsProvider, provider: Provider<Any?>) { target.authProvider = provider.get() }
    }
}
