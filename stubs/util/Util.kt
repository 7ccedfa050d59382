// Replaces the plug-ins' utility classes: executors, logging, image conversion, billing and error wire forms.
package util

import android.graphics.Bitmap
import android.util.Log
import billingclient.BillingResult
import billingclient.Purchase
import camera.WrappedImageProxy
import java.util.concurrent.Executor

object ExecutorProvider {
    fun direct() = Executor { it.run() }
}

object TransportLog {
    /**
     * Never shortens the tag, where the runtime's logger cuts it to 23 characters below API 26.
     */
    fun tag(name: String) = "TRuntime.$name"

    fun debug(name: String, format: String, arg: Any?) {
        // Logs without the Log.isLoggable check that the runtime's logger makes first.
        Log.d(tag(name), String.format(format, arg))
    }

    fun error(e: Throwable, name: String, message: String) {
        Log.e(tag(name), message, e)
    }
}

object CameraLog {
    fun isErrorEnabled() = Log.isLoggable("CameraX", Log.ERROR)
}

object ImageConverter {
    /** A grey ARGB bitmap from the frame's Y plane. */
    fun toBitmap(frame: WrappedImageProxy): Bitmap {
        val image = frame.delegate.mediaImage()!!
        val plane = image.planes[0]
        val buffer = plane.buffer
        val width = image.width
        val pixels = IntArray(width * image.height) { i ->
            val luma = buffer.get(i / width * plane.rowStride + i % width * plane.pixelStride).toInt() and 0xff
            0xff shl 24 or luma * 0x010101
        }
        return Bitmap.createBitmap(pixels, width, image.height, Bitmap.Config.ARGB_8888)
    }
}

object BitmapProcessor {
    fun process(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
}

object BillingConverters {
    fun fromBillingResult(result: BillingResult) = listOf(result.responseCode, result.debugMessage)

    fun fromPurchases(list: List<*>) = list.map { listOf((it as Purchase).originalJson, it.signature) }
}

object ErrorWrapper {
    fun wrap(e: Throwable) = listOf(e.javaClass.simpleName, e.message, e.cause?.toString())
}
