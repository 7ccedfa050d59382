// Replaces Crashlytics' deferred proxies: each keeps the component it is handed.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class CrashlyticsNativeComponentDeferredProxy {
    var component: Any? = null

    companion object {
        fun handle(target: CrashlyticsNativeComponentDeferredProxy, provider: Provider<Any?>) { target.component = provider.get() }
    }
}

class CrashlyticsRemoteConfigListener {
    var remoteConfig: Any? = null
}

class RemoteConfigDeferredProxy {
    companion object {
        /**
         * Only stores the component; Crashlytics registers the listener with it.
         */
        fun handle(listener: CrashlyticsRemoteConfigListener, provider: Provider<Any?>) { listener.remoteConfig = provider.get() }
    }
}
