// Stand-in for the Flutter engine's texture registry: a surface producer over a SurfaceTexture.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    class SurfaceProducer {
        var registeredCallback: Callback? = null
        var width = 0
        var height = 0
        val surface = Surface(SurfaceTexture(0))

        fun setCallback(callback: Callback) { registeredCallback = callback }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        interface Callback {
            fun onSurfaceCleanup()
        }
    }
}
