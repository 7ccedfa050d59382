/*
 * Checks, under Robolectric, how ActionDispatcher handles camera targets: collecting images, a
 * zero-shutter-lag buffer, futures for a Job and for a runtime shutdown, QR scanning through
 * MobileScanner, surface hand-over and zoom. DeviceFrame records close(), so the tests can assert
 * which frames were released. QR frames are drawn with ZXing into a LumaImage. Where work goes to
 * the main executor or waits on the scan timeout, the test advances Robolectric's main looper so
 * that it runs.
 */
package app.dispatch

import android.graphics.Bitmap
import android.os.Looper
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import camera.CameraRuntime
import camera.DeviceFrame
import camera.ImageCollector
import camera.LumaImage
import camera.SurfaceRequest
import camera.WrappedImageProxy
import camera2.CaptureImageInfo
import cameraimpl.AeState
import cameraimpl.AfState
import cameraimpl.AwbState
import cameraimpl.CameraInternal
import cameraimpl.CaptureResult
import cameraimpl.ForwardingCameraControl
import cameraimpl.ImageReaderProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import detection.DetectionSpeed
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.MobileScanner
import plugin.ZoomHandler

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * The defaults are all settled (AF locked, AE and AWB converged), so a test names only the
     * state it unsettles.
     */
    private fun frame(af: AfState = AfState.LOCKED_FOCUSED, ae: AeState = AeState.CONVERGED, awb: AwbState = AwbState.CONVERGED) =
        DeviceFrame(CaptureImageInfo(0, CaptureResult(af, ae, awb)))

    /**
     * One frame is queued per onImageAvailable call, so each call sees at most one new frame.
     */
    private fun deliver(dispatcher: ActionDispatcher, reader: ImageReaderProxy, frames: List<DeviceFrame>) =
        frames.forEach { reader.queue(it); dispatcher.onImageAvailable(reader) }

    @Test
    fun collectorCountsEveryCallAndCollectsImages() {
        val collector = ImageCollector()
        val reader = ImageReaderProxy(4)
        val frames = List(2) { frame() }
        deliver(ActionDispatcher(collector, 5), reader, frames)
        // This third call finds the reader empty, and collectImage returns early on null. So a
        // count of 3 against 2 images means the dispatcher counts every call, with or without an
        // image. The two dispatchers share one collector, which holds both counts.
        ActionDispatcher(collector, 5).onImageAvailable(reader)
        assertEquals(3, collector.incomingCount)
        assertEquals(frames, collector.images)
    }

    @Test
    fun zslKeepsThreeSettledFramesNewestFirst() {
        val zsl = ZslControl()
        // Only frame 1 is passive-focused. The expected buffer of frames 3, 2, 1 means passive
        // focus counts as settled and three frames fit. The oldest, frame 0, is evicted and
        // closed.
        val frames = List(4) { frame(af = if (it == 1) AfState.PASSIVE_FOCUSED else AfState.LOCKED_FOCUSED) }
        deliver(ActionDispatcher(zsl, 0), ImageReaderProxy(4), frames)
        assertEquals(frames.drop(1).reversed(), (zsl.ringBuffer.first as ArrayDeque<*>).toList())
        assertEquals(listOf(true, false, false, false), frames.map { it.closed })
    }

    @Test
    fun zslClosesFramesUnsettledInAfAeOrAwb() {
        val zsl = ZslControl()
        // Each frame is unsettled in just one of AF, AE or AWB, so each check on its own must be
        // enough to reject a frame.
        val frames = listOf(frame(af = AfState.INACTIVE), frame(ae = AeState.SEARCHING), frame(awb = AwbState.SEARCHING))
        deliver(ActionDispatcher(zsl, 0), ImageReaderProxy(4), frames)
        assertTrue(frames.all { it.closed })
        assertTrue((zsl.ringBuffer.first as ArrayDeque<*>).isEmpty())
    }

    @Test
    fun zslDropsFrameWhenReaderIsAtMaxImages() {
        val zsl = ZslControl()
        val frames = List(2) { frame() }
        // The reader is built with 1 rather than 4. While frame 0 is held in the buffer, frame 1
        // is expected not to be added.
        deliver(ActionDispatcher(zsl, 0), ImageReaderProxy(1), frames)
        assertEquals(frames.take(1), (zsl.ringBuffer.first as ArrayDeque<*>).toList())
    }

    @Test
    fun jobFutureFollowsTheJob() {
        val done = kotlinx.coroutines.Job()
        // getFuture passes a completer to the dispatcher. The future is expected to complete with
        // Unit when the Job completes, and to be cancelled when the Job is cancelled.
        val future = CallbackToFutureAdapter.getFuture(ActionDispatcher(done, 0))
        assertFalse(future.isDone)
        done.complete()
        assertEquals(Unit, future.get())
        val cancelled = kotlinx.coroutines.Job()
        val cancelledFuture = CallbackToFutureAdapter.getFuture(ActionDispatcher(cancelled, 0))
        cancelled.cancel()
        assertTrue(cancelledFuture.isCancelled)
    }

    @Test
    fun shutdownReleasesCamerasThenCompletesOnTheExecutor() {
        val runtime = RuntimeEnvironment.getApplication().let { CameraRuntime(it, it.mainExecutor) }
        val cameras = List(2) { CameraInternal(null) }
        cameras.forEachIndexed { id, camera -> runtime.cameraRepository.cameras["$id"] = camera }
        // Reading value builds the lazy tracker. A listener and orientation 90 are set so that the
        // shutdown's reset to an empty list and -1 is visible.
        val tracker = runtime.rotationTracker.value
        tracker.listeners.add(Any())
        tracker.orientationListener.onOrientationChanged(90)

        val future = CallbackToFutureAdapter.getFuture(ActionDispatcher(runtime, 3))
        // Completion is expected to run on the main executor, so the future is done only after the
        // looper is idled.
        assertFalse(future.isDone)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(future.isDone)
        assertEquals(listOf(1, 1), cameras.map { it.releaseCount })
        assertTrue(runtime.cameraFactory.isShutdown && runtime.cameraRepository.cameras.isEmpty())
        assertTrue(tracker.listeners.isEmpty() && tracker.lastRotation == -1)

        // A second shutdown also completes, but the release counts stay at 1 because the first
        // shutdown emptied the repository.
        val again = CallbackToFutureAdapter.getFuture(ActionDispatcher(runtime, 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(again.isDone)
        assertEquals(listOf(1, 1), cameras.map { it.releaseCount })
    }

    /**
     * JUnit makes a new instance for each test, so these start empty in each one.
     */
    private val found = ArrayList<List<String>>()
    private var bitmap: Bitmap? = null

    private fun scanner(speed: DetectionSpeed, useBitmap: Boolean = false) =
        MobileScanner(BarcodeScanner(), speed, useBitmap, 100, resultCallback = { texts, image -> found.add(texts); bitmap = image })

    private fun frame(text: String?): DeviceFrame {
        // A null text still encodes a placeholder so that a matrix exists. Every pixel is then
        // written light, which gives a blank frame.
        val matrix = QRCodeWriter().encode(text ?: "-", BarcodeFormat.QR_CODE, 120, 120)
        // Index it is column it % 120 and row it / 120. Dark modules become 0 and light ones -1,
        // which is 255 as an unsigned byte.
        val luma = ByteArray(120 * 120) { if (text != null && matrix[it % 120, it / 120]) 0 else -1 }
        return DeviceFrame(CaptureImageInfo(90, null), LumaImage(120, 120, luma))
    }

    private fun scan(dispatcher: ActionDispatcher, frame: DeviceFrame) = frame.also { dispatcher.scanFrame(WrappedImageProxy(it)) }

    @Test
    fun forwardedFramesAreScannedAndClosedAndABlankOneGivesNoResult() {
        // The scanning dispatcher is wrapped in another one, so forwarding is exercised. The blank
        // frame is expected to give no callback at all, not an empty list.
        val dispatcher = ActionDispatcher(ActionDispatcher(scanner(DetectionSpeed.UNRESTRICTED), 0), 4)
        val frames = listOf(frame(null), frame("hello")).map { scan(dispatcher, it) }
        assertEquals(listOf(listOf("hello")), found)
        assertTrue(frames.all { it.closed })
    }

    @Test
    fun bitmapScanGivesTheTextAndTheBitmap() {
        val frame = scan(ActionDispatcher(scanner(DetectionSpeed.UNRESTRICTED, useBitmap = true), 0), frame("bitmap"))
        assertEquals(listOf(listOf("bitmap")), found)
        assertNotNull(bitmap)
        assertTrue(frame.closed)
    }

    @Test
    fun normalSpeedSkipsFramesUntilTheTimeoutEnds() {
        val dispatcher = ActionDispatcher(scanner(DetectionSpeed.NORMAL), 0)
        scan(dispatcher, frame("one"))
        assertTrue(scan(dispatcher, frame("skipped")).closed)
        // The second frame fell within the 100 passed to scanner, so it was closed without a scan.
        // After 100 ms the next frame is scanned again.
        shadowOf(Looper.getMainLooper()).idleFor(100, MILLISECONDS)
        scan(dispatcher, frame("two"))
        assertEquals(listOf(listOf("one"), listOf("two")), found)
    }

    @Test
    fun surfaceIsSizedHandedOverAndReleasedAfterUse() {
        val producer = SurfaceProducer()
        val request = SurfaceRequest(Size(640, 480))
        ActionDispatcher(MobileScanner(), producer).configureSurface(request)
        assertEquals(listOf(640, 480), listOf(producer.width, producer.height))
        assertSame(producer.surface, request.surface)
        producer.registeredCallback!!.onSurfaceCleanup()
        assertFalse(producer.surface.isValid)
    }

    @Test
    fun zoomReachesTheControlUnlessThereIsNoCamera() {
        val control = ForwardingCameraControl()
        assertTrue(ActionDispatcher(ZoomHandler(MobileScanner(camera = CameraInternal(control))), 0).setZoom(2.5f))
        assertEquals(2.5f, control.appliedRatio)
        assertFalse(ActionDispatcher(ZoomHandler(MobileScanner()), 0).setZoom(2f))
        // Without a camera, setZoom returns false. A camera whose control is null still returns
        // true.
        assertTrue(ActionDispatcher(ZoomHandler(MobileScanner(camera = CameraInternal(null))), 0).setZoom(2f))
    }
}
