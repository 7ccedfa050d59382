// Stand-in for the camera library's frames, collector, surface request and runtime, and the device's frames.
package camera

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import cameraimpl.CameraRepository
import cameraimpl.ImageReaderProxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.function.Consumer

interface ImageInfo {
    fun rotationDegrees(): Int
}

interface ImageProxy {
    fun imageInfo(): ImageInfo
    fun close()
    fun mediaImage(): Image?
}

class WrappedImageProxy(val delegate: ImageProxy) {
    val imageInfo: ImageInfo get() = delegate.imageInfo()
    fun close() = delegate.close()
}

/** Stand-in for a frame of the camera device: it records close(). */
class DeviceFrame(private val info: ImageInfo, private val image: Image? = null) : ImageProxy {
    var closed = false
    override fun imageInfo() = info
    override fun close() { closed = true }
    override fun mediaImage() = image
}

/** Stand-in for the device's YUV image: one luma (Y) plane of width x height bytes. */
class LumaImage(private val width: Int, private val height: Int, private val luma: ByteArray) : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
    })
    override fun close() {}
}

class ImageCollector {
    val lock = Any()
    var incomingCount = 0
    val images = ArrayList<ImageProxy>()

    fun collectImage(reader: ImageReaderProxy) {
        val image = reader.acquireLatestImage() ?: return
        synchronized(lock) { images.add(image) }
    }
}

interface SurfaceProvider {
    fun configureSurface(request: SurfaceRequest)
}

class SurfaceRequest(val resolution: Size) {
    var surface: Surface? = null
    private var executor: Executor? = null
    private var listener: Consumer<Any?>? = null

    fun provideSurface(surface: Surface, executor: Executor, listener: Consumer<Any?>) {
        this.surface = surface
        this.executor = executor
        this.listener = listener
    }

    fun invalidate() {
        val done = surface ?: return
        // When a surface was provided, this stub's invalidate runs the listener on the given
        // executor with the Surface itself. In CameraX that listener receives a
        // SurfaceRequest.Result, not the Surface.
        executor!!.execute { listener!!.accept(done) }
    }
}

class CameraFactory {
    var isShutdown = false
    fun shutdown() { isShutdown = true }
}

class CameraRuntime(context: Context, val executor: Executor) {
    val cameraFactory = CameraFactory()
    val rotationTracker = lazy { RotationTracker(context) }
    val cameraRepository = CameraRepository()
}

class RotationTracker(context: Context) {
    val lock = Any()
    val listeners = ArrayList<Any>()
    var lastRotation = -1
    val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            synchronized(lock) { lastRotation = orientation }
        }
    }
}
