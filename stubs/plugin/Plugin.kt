// Replaces the plug-ins' own callback classes and the barcode scanner's state.
package plugin

import android.graphics.Bitmap
import android.view.Surface
import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.WrappedImageProxy
import cameraimpl.CameraInternal
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import detection.DetectionSpeed
import io.flutter.plugins.firebase.auth.ReplyResult
import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlin.jvm.internal.Ref
import util.ErrorWrapper

class CompletionHandler(val completer: CallbackToFutureAdapter.Completer<Any?>, val kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (cause) {
            null -> completer.set(Unit)
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(cause)
        }
    }
}

class SurfaceReleaser(val surface: Surface, val kind: Int) : Consumer<Any?> {
    override fun accept(result: Any?) = surface.release()
}

class NoCameraException : Exception()

class ZoomHandler(val mobileScanner: MobileScanner)

class MobileScanner(
    val barcodeScanner: BarcodeScanner? = null,
    val detectionSpeed: DetectionSpeed = DetectionSpeed.NORMAL,
    val useBitmap: Boolean = false,
    val detectionTimeout: Long = 250,
    val camera: CameraInternal? = null,
    val resultCallback: (List<String>, Bitmap?) -> Unit = { _, _ -> },
    val errorCallback: (String) -> Unit = {},
) {
    var scannerTimeout = false
}

class ScanResultHandler(
    val scanner: MobileScanner,
    val frame: WrappedImageProxy,
    val inputImage: InputImage,
    val bitmapRef: Ref.ObjectRef<Any?>,
    val kind: Int,
) {
    fun handle(texts: List<String>) {
        if (texts.isNotEmpty()) scanner.resultCallback(texts, bitmapRef.element as Bitmap?)
        frame.close()
    }
}

class SuccessListener(val handler: ScanResultHandler, val kind: Int) : OnSuccessListener<List<String>> {
    override fun onSuccess(result: List<String>) = handler.handle(result)
}

class FailureListener(val scanner: MobileScanner, val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) = scanner.errorCallback(e.message ?: e.toString())
}

class ReplyForwarder(val kind: Int, val completer: (Result<Unit>) -> Unit) {
    fun forward(result: Result<Unit>) = completer(result)
}

class CompleteListener(val result: ReplyResult, val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) result.success(task.result) else result.error(ErrorWrapper.wrap(task.exception!!))
    }
}
