// Stand-in for the camera library's internals: capture states, image reader, camera device and repository.
package cameraimpl

import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.DeviceFrame
import camera.ImageProxy
import com.google.common.util.concurrent.ListenableFuture
import futureutils.ImmediateFutures

enum class AfState { INACTIVE, PASSIVE_FOCUSED, LOCKED_FOCUSED }
enum class AeState { SEARCHING, CONVERGED }
enum class AwbState { SEARCHING, CONVERGED }

class CaptureResult(private val af: AfState, private val ae: AeState, private val awb: AwbState) {
    fun afState() = af
    fun aeState() = ae
    fun awbState() = awb
}

interface OnImageAvailableListener {
    fun onImageAvailable(reader: ImageReaderProxy)
}

/** Stand-in for the device's image reader: at most maxImages frames acquired and open. */
class ImageReaderProxy(private val maxImages: Int) {
    private val queued = ArrayList<DeviceFrame>()
    private val acquired = ArrayList<DeviceFrame>()

    fun queue(frame: DeviceFrame) { queued.add(frame) }

    fun acquireLatestImage(): ImageProxy? {
        acquired.removeAll { it.closed }
        check(acquired.size < maxImages) { "maxImages ($maxImages) has already been acquired" }
        val latest = queued.removeLastOrNull() ?: return null
        queued.forEach { it.close() }
        queued.clear()
        acquired.add(latest)
        return latest
    }
}

class ForwardingCameraControl {
    var appliedRatio: Float? = null
    fun setZoomRatio(ratio: Float) { appliedRatio = ratio }
}

class CameraInternal(private val control: ForwardingCameraControl?) {
    var releaseCount = 0

    /**
     * Counts the call and hands back an already completed future, so nothing waits on release,
     * unlike CameraX, whose future completes only once the camera has closed.
     */
    fun release(): ListenableFuture<Any?> {
        releaseCount++
        return ImmediateFutures.nullFuture
    }

    fun cameraControl() = control
}

class CameraRepository {
    val lock = Any()
    val cameras = LinkedHashMap<String, CameraInternal>()
    val releasingCameras = HashSet<CameraInternal>()
    var deinitFuture: ListenableFuture<Any?>? = null
    var deinitCompleter: CallbackToFutureAdapter.Completer<Any?>? = null
}
