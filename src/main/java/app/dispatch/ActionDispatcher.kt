/*
 * Routes one object to many unrelated callback interfaces. Each instance wraps a target and an
 * integer kind, and every override casts the target to the type that kind implies and runs that
 * case's work. Camera frames flow through onImageAvailable into either an image collector or a
 * three-frame ring buffer, and through scanFrame into barcode scanning, while surface requests
 * size a Flutter surface producer. Transport work either clears or reschedules stored events, and
 * sendRequest posts gzipped batches over HTTP. Billing, multi-factor sign-in, Firestore progress,
 * Crashlytics deferred handlers and task continuations hand their inputs to helpers. Kind and
 * target must agree, because a mismatch fails at the first cast.
 */
package app.dispatch

import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.Surface

import androidx.concurrent.futures.CallbackToFutureAdapter

import billing.Callbacks
import billing.InAppPurchaseCallbackApi
import billing.ProductDetailsResponse
import billing.ProductType
import billing.PurchaseListResponse
import billing.PurchasesResponse
import billing.ReplyHandler
import billing.ResultCallback
import billing.UserChoiceDetailsMessage
import billing.UserChoiceProductMessage

import billingchoice.UserChoice

import billingclient.BillingResult

import camera.CameraRuntime
import camera.ImageCollector
import camera.ImageProxy
import camera.SurfaceProvider
import camera.SurfaceRequest
import camera.WrappedImageProxy

import camera2.CaptureImageInfo

import cameraimpl.AeState
import cameraimpl.AfState
import cameraimpl.AwbState
import cameraimpl.CameraRepository
import cameraimpl.ImageReaderProxy
import cameraimpl.OnImageAvailableListener

import cct.BatchedLogRequest
import cct.LogResponse
import cct.StoreOwner

import collections.CollectionSizes

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.MultiFactorAssertion
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneMultiFactorGenerator
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.encoders.EncodingException
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.OnProgressListener
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage

import detection.DetectionSpeed

import futureutils.ImmediateFutures

import io.flutter.plugins.firebase.auth.MultiFactorStore
import io.flutter.plugins.firebase.auth.PhoneArguments
import io.flutter.plugins.firebase.auth.ReplyResult
import io.flutter.view.TextureRegistry.SurfaceProducer

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

import messaging.EventSink
import messaging.MessageChannel
import messaging.MessageHandler
import messaging.Reply

import model.TransportContext

import org.json.JSONException

import plugin.CompleteListener
import plugin.CompletionHandler
import plugin.FailureListener
import plugin.MobileScanner
import plugin.NoCameraException
import plugin.ReplyForwarder
import plugin.ScanResultHandler
import plugin.SuccessListener
import plugin.SurfaceReleaser
import plugin.ZoomHandler

import priority.PriorityMapping

import replies.ReplyHandle

import runnables.CallbackRunnable

import runtime.ProducerCallback
import runtime.WorkInitializer

import streams.InputStreamSource

import sync.CriticalSection

import tasks.DelayedTask

import transport.CctBackend
import transport.HttpResponse
import transport.RecordHolder

import util.BillingConverters
import util.BitmapProcessor
import util.CameraLog
import util.ErrorWrapper
import util.ExecutorProvider
import util.ImageConverter
import util.TransportLog

/**
 * Apart from target and kind it holds no fields. Overrides that switch on kind pick their branch
 * from it, and the remaining overrides cast target without checking kind.
 */
class ActionDispatcher(val target: Any, val kind: Int) :
    CallbackToFutureAdapter.Resolver<Any?>,
    OnImageAvailableListener,
    SurfaceProvider,
    ZoomSuggestionOptions.ZoomCallback,
    Deferred.DeferredHandler<Any?>,
    Continuation<Any?, Any?>,
    CriticalSection,
    MessageHandler,
    InputStreamSource,
    OnProgressListener<Any>
{
    /**
     * Pairs a surface producer with kind 6. The scanner argument is not stored, and
     * configureSurface reads the producer back from target.
     */
    constructor(scanner: MobileScanner, producer: SurfaceProducer) : this(kind = 6, target = producer)

    /**
     * Kind 5 counts the frame and hands the reader to a collector. Every other kind treats target
     * as a control that keeps recent camera frames.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (kind) {
            5 -> {
                val collector = target as ImageCollector
                // The increment runs under the collector's lock so that concurrent callbacks do
                // not lose counts. Collecting happens after the lock is released.
                synchronized(collector.lock) {
                    collector.incomingCount++
                }
                collector.collectImage(reader)
            }
            else -> {
                val zslControl = target as ZslControl
                try {
                    // acquireLatestImage may throw IllegalStateException, which is caught below
                    // and only logged, so the callback does not propagate it.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        val ringBuffer = zslControl.ringBuffer
                        val imageInfo = image.imageInfo()
                        var evicted: Any? = null
                        // Frames without camera2 capture metadata yield null here and are
                        // discarded by the check below.
                        val captureResult =
                            if (imageInfo is CaptureImageInfo) imageInfo.captureResult else null
                        // Only frames with settled focus, exposure and white balance are kept
                        if (captureResult == null ||
                            (captureResult.afState() != AfState.LOCKED_FOCUSED &&
                                captureResult.afState() != AfState.PASSIVE_FOCUSED) ||
                            captureResult.aeState() != AeState.CONVERGED ||
                            captureResult.awbState() != AwbState.CONVERGED
                        ) {
                            // Rejected frames are closed at once so that their buffers go back to
                            // the reader.
                            image.close()
                        } else {
                            // At most three frames are held; the oldest one is evicted
                            synchronized(ringBuffer.second) {
                                // Example: with three frames already held, a fourth arrival
                                // dequeues one frame before it is pushed to the front, so the
                                // deque stays at size three.
                                if ((ringBuffer.first as ArrayDeque<Any?>).size >= 3) {
                                    evicted = ringBuffer.dequeue()
                                }
                                (ringBuffer.first as ArrayDeque<Any?>).addFirst(image)
                            }
                            // The evicted frame is closed outside the lock, and only when the
                            // buffer's third component is non-null. Otherwise it is just dropped
                            // from the deque.
                            if (ringBuffer.third != null && evicted != null) {
                                (evicted as ImageProxy).close()
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    // The error log is gated by the camera log level, and the exception is not
                    // rethrown.
                    if (CameraLog.isErrorEnabled()) {
                        Log.e("CXCP", "Failed to acquire latest image")
                    }
                }
            }
        }
    }

    /**
     * Opens a new stream over target as a file on each call, and the caller owns and closes it. A
     * missing file surfaces as FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    override fun openInputStream(): InputStream {
        val file = target as File
        return FileInputStream(file)
    }

    /**
     * Kind 19 clears the dropped-event metrics, and any other kind rebuilds transport contexts and
     * schedules them. Both branches return null.
     */
    override fun flushStoredEvents(): Any? {
        when (kind) {
            19 -> {
                // Clears the dropped-event records and stores the time of this metrics upload
                val eventStore = (target as StoreOwner).eventStore
                val database = eventStore.database()
                // Both statements run in one transaction. If either throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back both changes.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The timestamp is read from the store's clock and concatenated into the SQL
                    // as a number.
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.time()
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // Schedules every transport context that still has stored events
                val initializer = target as WorkInitializer
                val database = initializer.store.database()
                database.beginTransaction()
                val list = ArrayList<TransportContext>()
        try {
            // Joining with events and using distinct yields each context that has at least one
            // stored event exactly once, however many events it has.
            val cursor = database.rawQuery(
                "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                arrayOf<String>()
            )
            try {
                while (cursor.moveToNext()) {
                    val builder = TransportContext.builder()
                    builder.setBackendName(cursor.getString(1))
                    val priority = cursor.getInt(2)
                    // The stored integer is mapped back to a priority value through
                    // PriorityMapping.
                    builder.priority = PriorityMapping.valueOf(priority)
                    val extras = cursor.getString(3)
                    // Null extras stay null. Otherwise they are Base64-decoded.
                    builder.extras = if (extras == null) {
                        null
                    } else {
                        Base64.decode(extras, Base64.DEFAULT)
                    }
                    list.add(builder.build())
                }
            } finally {
                // The cursor is closed even if building a context throws, and it is closed before
                // the transaction is marked successful.
                cursor.close()
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
                // Scheduling runs on the collected list after endTransaction, so the scheduler is
                // not called while the database transaction is open.
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    val context = iterator.next()
                    // Each context is scheduled with the arguments 1 and false.
                    initializer.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * The callback is registered and the producer sized to the requested resolution before its
     * surface is read and handed over. The release callback runs directly on the thread that
     * reports the result.
     */
    override fun configureSurface(request: SurfaceRequest) {
        val producer = target as SurfaceProducer
        producer.setCallback(ProducerCallback(request, 9))
        val resolution: Size = request.resolution
        producer.setSize(resolution.width, resolution.height)
        val surface: Surface = producer.surface
        request.provideSurface(
            surface,
            ExecutorProvider.direct(),
            SurfaceReleaser(surface, 0)
        )
    }

    /**
     * Kind 4 forwards the frame to a wrapped dispatcher, and other kinds treat target as the
     * scanner. Frames without a media image are left untouched by this method.
     */
    fun scanFrame(frame: WrappedImageProxy) {
        when (kind) {
            4 -> {
                (target as ActionDispatcher).scanFrame(frame)
            }
            else -> {
                val imageInfo = frame.imageInfo
                val scanner = target as MobileScanner

                val mediaImage: Image? = frame.delegate.mediaImage()
                if (mediaImage != null) {
                    val speed = scanner.detectionSpeed
                    val normal = DetectionSpeed.NORMAL
                    // At NORMAL speed, scannerTimeout works as a busy flag. While it is set,
                    // incoming frames are closed and skipped.
                    if (speed == normal && scanner.scannerTimeout) {
                        frame.close()
                    } else {
                        // The flag is set before processing begins, so frames that arrive during
                        // detection are dropped by the check above.
                        if (speed == normal) {
                            scanner.scannerTimeout = true
                        }
                        // The processed bitmap is kept in a ref that is passed to
                        // ScanResultHandler, so it stays reachable after this method returns.
                        val bitmapRef = Ref.ObjectRef<Any?>()
                        val inputImage: InputImage
                        if (scanner.useBitmap) {
                            val bitmap = ImageConverter.toBitmap(frame)
                            bitmapRef.element = BitmapProcessor.process(bitmap)
                            // Only the unprocessed bitmap is recycled here. The InputImage is
                            // built from whatever process returned.
                            bitmap.recycle()
                            inputImage = InputImage.fromBitmap(bitmapRef.element as Bitmap, imageInfo.rotationDegrees())
                        } else {
                            // Without bitmap mode, the media image goes straight to ML Kit with
                            // the frame's rotation.
                            inputImage = InputImage.fromMediaImage(mediaImage, imageInfo.rotationDegrees())
                        }
                        val barcodeScanner: BarcodeScanner? = scanner.barcodeScanner
                        // If no barcode scanner is set, no task is started. The delayed task below
                        // is still posted at NORMAL speed.
                        if (barcodeScanner != null) {
                            val task = barcodeScanner.process(inputImage)
                            val handler = ScanResultHandler(scanner, frame, inputImage, bitmapRef, 0)
                            task.addOnSuccessListener(SuccessListener(handler, 0))
                                .addOnFailureListener(FailureListener(scanner, 0))
                        }
                        if (scanner.detectionSpeed == normal) {
                            // The delayed task runs on the main looper after detectionTimeout
                            // milliseconds.
                            Handler(Looper.getMainLooper())
                                .postDelayed(DelayedTask(scanner, 10), scanner.detectionTimeout)
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a gzipped JSON batch and reduces the outcome to an HttpResponse of status, redirect
     * URL and wait time. The holder carries the URL first, the batch second and an optional API
     * key third.
     */
    @Throws(IOException::class)
    fun sendRequest(request: RecordHolder): HttpResponse {
        val backend = target as CctBackend
        val url = request.first as URL

        val requestTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms, and the read timeout comes from the backend.
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = backend.readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed automatically. Instead, 301, 302 and 307 are returned below
        // together with their Location URL.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        // The body is gzip-compressed below to match this header.
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.third as String?
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Closing the gzip stream finishes the compressed body before the response code is
            // read.
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    backend.dataEncoder.encode(
                        request.second as BatchedLogRequest,
                        BufferedWriter(OutputStreamWriter(gZIPOutputStream))
                    )
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are IOException subclasses, so they are
            // caught before the generic IOException. Both become a 500 with zero wait.
            TransportLog.error(
                e,
                "CctTransportBackend",
                "Couldn't open connection, returning with 500"
            )
            return HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error(
                e,
                "CctTransportBackend",
                "Couldn't open connection, returning with 500"
            )
            return HttpResponse(500, null, 0L)
        } catch (e: EncodingException) {
            // Failures inside the data encoder map to 400.
            TransportLog.error(
                e,
                "CctTransportBackend",
                "Couldn't encode request, returning with 400"
            )
            return HttpResponse(400, null, 0L)
        } catch (e: IOException) {
            // Any other I/O failure while writing is also reported as 400 rather than rethrown.
            TransportLog.error(
                e,
                "CctTransportBackend",
                "Couldn't encode request, returning with 400"
            )
            return HttpResponse(400, null, 0L)
        }

        // Reading the response code can throw IOException. That is not caught here and propagates
        // through the declared throws.
        val responseCode = httpURLConnection.responseCode
        val statusTag = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug(
            "CctTransportBackend",
            "Content-Type: %s",
            httpURLConnection.getHeaderField("Content-Type")
        )
        TransportLog.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            httpURLConnection.getHeaderField("Content-Encoding")
        )

        // Example: a 301 returns HttpResponse(301, URL(Location), 0) without reading the body.
        if (responseCode == 302 ||
            responseCode == 301 ||
            responseCode == 307
        ) {
            val headerField = httpURLConnection.getHeaderField("Location")
            return HttpResponse(
                responseCode,
                URL(headerField),
                0L
            )
        }
        // Any other non-200 status, such as 404 or 503, returns that code with no redirect and
        // zero wait.
        if (responseCode != 200) {
            return HttpResponse(responseCode, null, 0L)
        }
        return httpURLConnection.inputStream.use { inputStream ->
            val responseStream: InputStream =
                if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else inputStream
            responseStream.use { stream ->
                val waitMillis = LogResponse.parse(
                    BufferedReader(
                        InputStreamReader(stream)
                    )
                ).waitMillis
                HttpResponse(responseCode, null, waitMillis)
            }
        }
    }

    /**
     * Converts the billing result and delivers it with an empty second field. queryPurchases below
     * follows the same shape with a different response type.
     */
    fun queryProductDetails(result: BillingResult) {
        val callback = target as ResultCallback
        val response = ProductDetailsResponse(
            BillingConverters.fromBillingResult(result),
            ""
        )
        Callbacks.deliver(response, callback)
    }

    fun queryPurchases(result: BillingResult) {
        val callback = target as ResultCallback
        val response = PurchasesResponse(
            BillingConverters.fromBillingResult(result),
            ""
        )
        Callbacks.deliver(response, callback)
    }

    /**
     * Kinds 9, 10 and 15 each pick a specific deferred handler, and all other kinds go to the auth
     * credentials provider. Kind 10 casts target as a remote config listener but calls the remote
     * config proxy's handler.
     */
    override fun handle(provider: Provider<Any?>) {
        when (kind) {
            9 -> CrashlyticsNativeComponentDeferredProxy.handle(
                target as CrashlyticsNativeComponentDeferredProxy,
                provider
            )
            10 -> RemoteConfigDeferredProxy.handle(
                target as CrashlyticsRemoteConfigListener,
                provider
            )
            15 -> FirebaseAppCheckTokenProvider.handle(
                target as FirebaseAppCheckTokenProvider,
                provider
            )
            else -> FirebaseAuthCredentialsProvider.handle(
                target as FirebaseAuthCredentialsProvider,
                provider
            )
        }
    }

    /**
     * Unlike the two methods above, this one converts the purchase list and sends it alongside the
     * result.
     */
    fun sendPurchaseList(result: BillingResult, list: List<*>) {
        val callback = target as ResultCallback
        val response = PurchaseListResponse(
            BillingConverters.fromBillingResult(result),
            BillingConverters.fromPurchases(list)
        )
        Callbacks.deliver(response, callback)
    }

    /**
     * Builds a user-choice message from the choice's JSON and product list and sends it to Dart
     * over a Flutter message channel.
     */
    fun notifyAlternativeBillingSelected(choice: UserChoice) {
        val callbackApi = target as InAppPurchaseCallbackApi
        val json = choice.json
        // An original id that is missing or empty becomes null. The token gets no such treatment
        // and is sent as read.
        var originalId: String? = json.optString("originalExternalTransactionId")
        if (originalId!!.isEmpty()) {
            originalId = null
        }
        val token = json.optString("externalTransactionToken")
        val products = choice.products

        // The capacity comes from sizeOrDefault with 10 as the fallback, and it only presizes the
        // list.
        val capacity =
            CollectionSizes.sizeOrDefault(products, 10)
        val messages = ArrayList<UserChoiceProductMessage?>(capacity)
        var index = 0
        val size = products.size
        while (index < size) {
            val product = products.get(index)
            index++

            val productId = product.productId
            val offerToken = product.offerToken
            val productType = product.productType
            // Example: "subs" maps to SUBS, while "inapp" and any other string map to INAPP.
            var type: ProductType?
            if (productType == "inapp") {
                type = ProductType.INAPP
            } else if (productType == "subs") {
                type = ProductType.SUBS
            } else {
                type = ProductType.INAPP
            }
            messages.add(UserChoiceProductMessage(productId, offerToken, type))
        }
        val message = UserChoiceDetailsMessage(originalId, token, messages)
        val completer = com.google.firebase.firestore.ReplyCompleter(28)
        val forwarder = ReplyForwarder(5, completer)
        val channelName =
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        val messenger = callbackApi.binaryMessenger
        val codec = InAppPurchaseCallbackApi.codec.value
        // The single message is wrapped in a list as the call's argument. The reply goes through
        // ReplyHandler together with the channel name.
        MessageChannel(
            messenger,
            channelName,
            codec,
            null
        ).send(
            listOf(message),
            ReplyHandler(forwarder, channelName, 2)
        )
    }

    /**
     * Kind 0 bridges a coroutine Job, kind 3 shuts CameraX down, and any other kind stores the
     * completer on a camera repository. The returned string is the future's debug tag.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (kind) {
            0 -> {
                val job = target as Job
                // The completer is settled from the job's completion handler.
                job.invokeOnCompletion(CompletionHandler(completer, 5))
                return "Job.asListenableFuture"
            }
            3 -> {
                val cameraX = target as CameraRuntime
                cameraX.cameraFactory.shutdown()
                // The tracker is touched only if its lazy value was already created, so shutting
                // down does not create it.
                if (cameraX.rotationTracker.isInitialized()) {
                    val tracker = cameraX.rotationTracker.value
                    synchronized(tracker.lock) {
                        tracker.orientationListener.disable()
                        tracker.listeners.clear()
                        tracker.lastRotation = -1
                    }
                }
                val repository = cameraX.cameraRepository
                // Releases every camera once and shares one de-init future for all callers
                val future = synchronized(repository.lock) {
                    val empty = repository.cameras.isEmpty()
                    var deinitFuture = repository.deinitFuture
                    if (empty) {
                        if (deinitFuture == null) {
                            // With no cameras and no pending de-init, an already completed future
                            // is used, and it is not stored on the repository.
                            deinitFuture = ImmediateFutures.nullFuture
                        }
                    } else {
                        if (deinitFuture == null) {
                            // The nested dispatcher with kind 18 reaches the else branch below,
                            // which stores this future's completer on the repository.
                            deinitFuture = CallbackToFutureAdapter.getFuture(ActionDispatcher(repository, 18))
                            repository.deinitFuture = deinitFuture
                        }
                        // Cameras are moved to releasingCameras before release starts, and the map
                        // is cleared afterward. A second shutdown therefore sees an empty map and
                        // reuses the stored future.
                        repository.releasingCameras.addAll(repository.cameras.values)
                        for (camera in repository.cameras.values) {
                            camera.release().addListener(
                                CallbackRunnable(25, repository, camera),
                                ExecutorProvider.direct()
                            )
                        }
                        repository.cameras.clear()
                    }
                    deinitFuture
                }
                // When the de-init future completes, a runnable holding cameraX and the completer
                // runs on cameraX's executor.
                future.addListener(CallbackRunnable(2, cameraX, completer), cameraX.executor)
                return "CameraX shutdownInternal"
            }
            else -> {
                val repository = target as CameraRepository
                synchronized(repository.lock) {
                    // This write happens under the repository lock, the same lock the shutdown
                    // branch holds while it creates the future.
                    repository.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
        }
    }

    /**
     * Decodes a Flutter message of resolver id, phone arguments or null, and assertion id, then
     * completes a multi-factor sign-in. The reply goes through ReplyResult.
     */
    override fun onMessage(message: Any?, reply: Reply) {
        val list = ArrayList<Any?>()
        val args = message as ArrayList<Any?>
        val resolverId = args[0] as String
        val phoneArgs = args[1] as PhoneArguments?
        val assertionId = args[2] as String
        val result = ReplyResult(list, reply as ReplyHandle, 0)
        val resolver = MultiFactorStore.resolvers[resolverId]
        // An unknown resolver id is answered with a wrapped error, and no sign-in is attempted.
        if (resolver == null) {
            result.error(ErrorWrapper.wrap(Exception(
                "Resolver not found"
            )))
            return
        }
        val phoneMultiFactorAssertion: MultiFactorAssertion?
        if (phoneArgs != null) {
            val credential =
                PhoneAuthProvider.getCredential(phoneArgs.verificationId, phoneArgs.smsCode)
            phoneMultiFactorAssertion =
                PhoneMultiFactorGenerator.getAssertion(credential)
        } else {
            phoneMultiFactorAssertion =
                MultiFactorStore.assertions[assertionId]
        }
        resolver.resolveSignIn(phoneMultiFactorAssertion!!)
            .addOnCompleteListener(
                CompleteListener(
                    result,
                    27
                )
            )
    }

    /**
     * Forwards each bundle-load progress update to the event sink unchanged.
     */
    override fun onProgress(progress: Any) {
        val sink = target as EventSink
        sink.sendEvent(progress as LoadBundleTaskProgress)
    }

    /**
     * Returns false when the scanner has no camera. If the camera has no control, the zoom is
     * skipped but true is still returned.
     */
    override fun setZoom(zoomRatio: Float): Boolean {
        val zoomHandler = target as ZoomHandler
        try {
            val scanner = zoomHandler.mobileScanner
            val camera = scanner.camera ?: throw NoCameraException()
            val control = camera.cameraControl()
            if (control != null) {
                control.setZoomRatio(zoomRatio)
            }
            return true
        } catch (e: NoCameraException) {
            return false
        }
    }

    /**
     * Kinds 11 to 14 route to Crashlytics helpers, and every other kind records the reads of a
     * Firestore transaction. Exceptions from the helpers propagate to the task framework.
     */
    @Throws(InterruptedException::class, ExecutionException::class, JSONException::class)
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            11 -> SessionReportingCoordinator.recordSentReport(
                target as SessionReportingCoordinator,
                task
            )
            12 -> Utils.countDown(target as CountDownLatch, task)
            13 -> CrashlyticsWorker.runAfter(target as Runnable, task)
            14 -> CrashlyticsWorker.continueOnSuccess(
                target as SuccessContinuation<Any, Any>,
                task
            )
            else -> Transaction.recordReads(target as Transaction, task)
        }
    }
}
