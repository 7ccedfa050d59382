/*
 * Runs each of the eighteen jobs once against real or fake targets and prints one line per job as
 * job | in | out. There are no assertions, so the test fails only if a job throws. The setups
 * mirror those that CameraTest and ServicesTest check in detail, and the printed values are what
 * to read. One SqliteEventStore database serves jobs 4 and 5 and is closed after them.
 */
package app.dispatch

import android.database.DatabaseUtils
import android.os.Looper
import android.util.Base64
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import billing.InAppPurchaseCallbackApi
import billing.ResultCallback
import billingchoice.UserChoice
import billingclient.BillingResult
import billingclient.ChoiceProduct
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
import cct.BatchedLogRequest
import cct.LogServer
import cct.StoreOwner
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.core.Transaction
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.flutter.plugins.firebase.auth.MultiFactorStore
import io.flutter.plugins.firebase.auth.PhoneArguments
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.io.File
import java.util.ArrayDeque
import messaging.BinaryMessenger
import messaging.EventSink
import messaging.ObjectStreamCodec
import model.TransportContext
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.SqliteEventStore
import plugin.MobileScanner
import plugin.ZoomHandler
import replies.ReplyHandle
import runtime.WorkInitializer
import transport.CctBackend
import transport.RecordHolder

/** Plays each host's part and runs every job of ActionDispatcher once: `mvn -B -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(job: String, input: Any?, result: Any?) = println("$job | in: $input | out: $result")

    private fun frame(af: AfState) = DeviceFrame(CaptureImageInfo(0, CaptureResult(af, AeState.CONVERGED, AwbState.CONVERGED)))

    @Test
    fun runEveryJob() {
        val collector = ImageCollector()
        val reader = ImageReaderProxy(4)
        // Each pass queues one frame and builds a new dispatcher on the shared collector, so the
        // line should show count 2, kept 2.
        repeat(2) { reader.queue(frame(AfState.LOCKED_FOCUSED)); ActionDispatcher(collector, 5).onImageAvailable(reader) }
        show("1 collect incoming camera images", "2 frames", "count ${collector.incomingCount}, kept ${collector.images.size}")

        val zsl = ZslControl()
        // Frames 0-3 are passive-focused, which counts as settled, and frame 4 is unfocused. Under
        // the rules CameraTest checks, the buffer keeps the three newest, so the line should read
        // kept [3, 2, 1], closed [0, 4].
        val frames = List(4) { frame(AfState.PASSIVE_FOCUSED) } + frame(AfState.INACTIVE)
        val zslReader = ImageReaderProxy(4)
        frames.forEach { zslReader.queue(it); ActionDispatcher(zsl, 0).onImageAvailable(zslReader) }
        // Maps each buffered frame back to its index in frames, so the output shows positions
        // rather than object strings.
        val kept = (zsl.ringBuffer.first as ArrayDeque<*>).map(frames::indexOf)
        show("2 zero-shutter-lag frame buffer", "frames 0-3 focused, 4 unfocused", "kept $kept, closed ${frames.indices.filter { frames[it].closed }}")

        val file = File.createTempFile("example", ".txt").apply { writeText("hello"); deleteOnExit() }
        show("3 open a file's stream", file, ActionDispatcher(file, 0).openInputStream().use { it.readBytes().decodeToString() })

        val store = SqliteEventStore { System.currentTimeMillis() }
        val database = store.database()
        // One dropped-event row is inserted, so a printed count of 0 after the flush shows that
        // the reset cleared it.
        database.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf<Any>("example", 1, 3))
        ActionDispatcher(StoreOwner(store), 19).flushStoredEvents()
        show("4 reset client metrics", "1 dropped-event row", "rows ${DatabaseUtils.queryNumEntries(database, "log_event_dropped")}")

        // Context 1 is cct with priority 2 and Base64 extras. Context 2 is log with priority 0 and
        // no extras. The events insert below gives each context one event, so both are expected to
        // be scheduled.
        database.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf<Any>(1, "cct", 2, Base64.encodeToString("extras".toByteArray(), Base64.DEFAULT)))
        database.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf<Any?>(2, "log", 0, null))
        database.execSQL("INSERT INTO events (context_id) VALUES (?), (?)", arrayOf(1, 2))
        // The deque in this record's first slot collects the contexts that WorkInitializer
        // schedules.
        val scheduler = RecordHolder(ArrayDeque<Any?>(), Any(), null)
        ActionDispatcher(WorkInitializer(store, scheduler), 0).flushStoredEvents()
        // Decodes the extras back to text, so the cct context should print extras and the log
        // context should print null.
        val scheduled = (scheduler.first as ArrayDeque<*>).map { (it as TransportContext).run { "$backendName/$priority/${extras?.decodeToString()}" } }
        show("5 reschedule stored events", "contexts cct and log with events", scheduled)
        database.close()

        val producer = SurfaceProducer()
        val request = SurfaceRequest(Size(1280, 720))
        ActionDispatcher(MobileScanner(), producer).configureSurface(request)
        // Calls the producer's registered cleanup callback directly, so released should print
        // true.
        producer.registeredCallback!!.onSurfaceCleanup()
        show("6 provide the preview surface", request.resolution, "producer ${producer.width}x${producer.height}, handed over ${request.surface === producer.surface}, released ${!producer.surface.isValid}")

        val text = "item-7"
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120)
        // Uses the same drawing as CameraTest: column it % 120, row it / 120, dark modules 0 and
        // light ones -1. The rotation here is 0.
        val qr = DeviceFrame(CaptureImageInfo(0, null), LumaImage(120, 120, ByteArray(120 * 120) { if (matrix[it % 120, it / 120]) 0 else -1 }))
        val texts = ArrayList<String>()
        ActionDispatcher(MobileScanner(BarcodeScanner(), resultCallback = { found, _ -> texts += found }), 0).scanFrame(WrappedImageProxy(qr))
        show("7 scan a camera frame", "QR code of $text", "texts $texts, frame closed ${qr.closed}")

        // ServicesTest shows the 42 given to a LogServer coming back as the response's third
        // field, so this response should end in 3000.
        val server = LogServer(3000)
        val batch = BatchedLogRequest(listOf(mapOf("event" to "start"), mapOf("event" to "stop")))
        val response = ActionDispatcher(CctBackend(10000, BatchedLogRequest.jsonEncoder), 0).sendRequest(RecordHolder(server.url, batch, "example-key"))
        // The server is stopped before printing. batches keeps what it received, here the start
        // and stop events.
        server.stop()
        show("8 send a log batch", server.batches, response)

        val responses = ArrayList<Any?>()
        val billing = ActionDispatcher(ResultCallback { responses += it }, 0)
        // Code 0 with OK and code 7 with its message. Each is expected to arrive as a response
        // whose billing result is the list of code and message.
        billing.queryProductDetails(BillingResult(0, "OK"))
        billing.queryPurchases(BillingResult(7, "Item already owned"))
        show("9 report a product-details or purchases query", "two results", responses)
        responses.clear()
        // An empty purchase list is still forwarded, as a response with empty purchases.
        billing.sendPurchaseList(BillingResult(0, "OK"), emptyList<Any>())
        show("10 forward a purchase list", "no purchases", responses)

        var delivered: Any? = null
        // The fake Dart side decodes the message and answers with a one-item list, which
        // ReplyHandler treats as success.
        val dart = BinaryMessenger { _, bytes, answer -> delivered = ObjectStreamCodec.decode(bytes); answer(ObjectStreamCodec.encode(listOf(null))) }
        // The empty originalExternalTransactionId is expected to reach Dart as null, as
        // ServicesTest checks.
        val json = JSONObject().put("originalExternalTransactionId", "").put("externalTransactionToken", "token-1")
        val products = arrayListOf(ChoiceProduct("coins", "offer-1", "inapp"), ChoiceProduct("premium", null, "subs"))
        ActionDispatcher(InAppPurchaseCallbackApi(dart), 0).notifyAlternativeBillingSelected(UserChoice(json, products))
        show("11 tell Dart of an alternative-billing choice", "$json $products", delivered)

        val native = CrashlyticsNativeComponentDeferredProxy()
        // The proxy should keep this provider's value, so native.component should print native
        // component.
        ActionDispatcher(native, 9).handle { "native component" }
        show("12 hand over a deferred component", "provider of the native component", native.component)

        val documents = listOf("users/ada", "users/alan")
        // The transaction's continuation is expected to return the task's result, here the two
        // document paths.
        show("13 continue after a task", documents, ActionDispatcher(Transaction(), 0).then(Task(documents)))

        val job = kotlinx.coroutines.Job()
        val jobFuture = CallbackToFutureAdapter.getFuture(ActionDispatcher(job, 0))
        job.complete()
        show("14 future of a coroutine Job", "completed job", jobFuture.get())

        val runtime = RuntimeEnvironment.getApplication().let { CameraRuntime(it, it.mainExecutor) }
        val cameras = List(2) { CameraInternal(null) }
        cameras.forEachIndexed { id, camera -> runtime.cameraRepository.cameras["$id"] = camera }
        val shutdown = CallbackToFutureAdapter.getFuture(ActionDispatcher(runtime, 3))
        // Idling the main looper runs the completion the runtime posts to its executor. Without
        // it, done would print false.
        shadowOf(Looper.getMainLooper()).idle()
        show("15 shut the camera runtime down", "2 cameras", "done ${shutdown.isDone}, releases ${cameras.map { it.releaseCount }}")

        MultiFactorStore.resolvers["resolver-1"] = MultiFactorResolver()
        val reply = ReplyHandle()
        // The arguments are the resolver id, the phone arguments and an assertion id. With phone
        // arguments, the reply is expected to hold an assertion built from a phone credential.
        ActionDispatcher(Any(), 0).onMessage(arrayListOf("resolver-1", PhoneArguments("verification-1", "123456"), ""), reply)
        show("16 resolve a multi-factor sign-in", "SMS code 123456", reply.replied)

        val progress = LoadBundleTaskProgress(3, 10)
        var event: Any? = null
        ActionDispatcher(EventSink { event = it }, 0).onProgress(progress)
        show("17 forward bundle-load progress", progress, event)

        val control = ForwardingCameraControl()
        val zoomed = ActionDispatcher(ZoomHandler(MobileScanner(camera = CameraInternal(control))), 0).setZoom(2.5f)
        show("18 zoom to a suggested ratio", 2.5f, "returned $zoomed, control ratio ${control.appliedRatio}")
    }
}
