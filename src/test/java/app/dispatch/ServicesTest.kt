/*
 * Checks, under Robolectric, the non-camera jobs of ActionDispatcher. These cover opening a file,
 * resetting client metrics and rescheduling contexts in a SqliteEventStore database, and posting a
 * log batch to a local LogServer and mapping each HTTP answer. They also cover converting billing
 * results, sending an alternative-billing choice to Dart over a BinaryMessenger, storing deferred
 * components, running task continuations, resolving multi-factor sign-in and forwarding
 * bundle-load progress. Each test builds a target, makes a dispatcher call and asserts on what the
 * target or the fake host recorded.
 */
package app.dispatch

import android.database.DatabaseUtils
import android.util.Base64
import billing.InAppPurchaseCallbackApi
import billing.ProductDetailsResponse
import billing.ProductType
import billing.PurchaseListResponse
import billing.PurchasesResponse
import billing.ResultCallback
import billing.UserChoiceDetailsMessage
import billing.UserChoiceProductMessage
import billingchoice.UserChoice
import billingclient.BillingResult
import billingclient.ChoiceProduct
import billingclient.Purchase
import cct.BatchedLogRequest
import cct.LogServer
import cct.StoreOwner
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.MultiFactorAssertion
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import io.flutter.plugins.firebase.auth.MultiFactorStore
import io.flutter.plugins.firebase.auth.PhoneArguments
import java.io.File
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import messaging.BinaryMessenger
import messaging.EventSink
import messaging.ObjectStreamCodec
import model.TransportContext
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import persistence.SqliteEventStore
import priority.PriorityMapping
import replies.ReplyHandle
import runtime.WorkInitializer
import transport.CctBackend
import transport.HttpResponse
import transport.RecordHolder

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Test
    fun opensTheFileOrThrowsWhenItIsMissing() {
        val file = File.createTempFile("job", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        assertArrayEquals(byteArrayOf(1, 2, 3), ActionDispatcher(file, 0).openInputStream().use { it.readBytes() })
        // A missing file is expected to throw FileNotFoundException from openInputStream itself,
        // before any read.
        assertThrows(FileNotFoundException::class.java) { ActionDispatcher(File("$file.missing"), 0).openInputStream() }
    }

    @Test
    fun resetClearsDroppedEventsAndStoresTheClockTime() {
        var now = 1L
        val store = SqliteEventStore { now }
        val database = store.database()
        database.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf<Any>("source", 1, 5))
        // The clock reads now when it is called. Because now changes to 1234 only after the setup,
        // a stored 1234 shows that the reset reads the clock at flush time.
        now = 1234L
        ActionDispatcher(StoreOwner(store), 19).flushStoredEvents()
        assertEquals(0L, DatabaseUtils.queryNumEntries(database, "log_event_dropped"))
        assertEquals(1234L, DatabaseUtils.longForQuery(database, "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
        database.close()
    }

    @Test
    fun schedulesOnlyContextsWithEvents() {
        val store = SqliteEventStore { 0L }
        val database = store.database()
        val extras = Base64.encodeToString("extra".toByteArray(), Base64.DEFAULT)
        // Three contexts with priorities 2, 1 and 0. cct carries Base64 extras, which are expected
        // back decoded.
        listOf(arrayOf<Any?>(1, "cct", 2, extras), arrayOf<Any?>(2, "log", 1, null), arrayOf<Any?>(3, "idle", 0, null))
            .forEach { database.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", it) }
        // Two events go to context 1, one to context 2 and none to context 3, so idle is expected
        // not to be scheduled.
        database.execSQL("INSERT INTO events (context_id) VALUES (?), (?), (?)", arrayOf(1, 1, 2))
        val scheduler = RecordHolder(ArrayDeque<Any?>(), Any(), null)
        ActionDispatcher(WorkInitializer(store, scheduler), 0).flushStoredEvents()
        val scheduled = scheduler.first as ArrayDeque<*>
        // The expectation maps priority 2 to HIGHEST and priority 1 to VERY_LOW.
        val expected = setOf(TransportContext("cct", "extra".toByteArray(), PriorityMapping.HIGHEST), TransportContext("log", null, PriorityMapping.VERY_LOW))
        // The size check catches context 1 being scheduled once per event, which the set
        // comparison below would hide.
        assertEquals(2, scheduled.size)
        assertEquals(expected, scheduled.toSet())
        database.close()
    }

    private fun send(url: URL, batch: BatchedLogRequest = BatchedLogRequest(listOf(mapOf("event" to 1)))) =
        ActionDispatcher(CctBackend(5000, BatchedLogRequest.jsonEncoder), 0).sendRequest(RecordHolder(url, batch, "key"))

    @Test
    fun sendMapsEachServerAnswer() {
        val servers = listOf(LogServer(42), LogServer(0, 302, "http://localhost/next"), LogServer(0, 503))
        try {
            // The 42 given to the server is expected back as the response's third field, with no
            // redirect URL.
            assertEquals(HttpResponse(200, null, 42), send(servers[0].url))
            assertEquals(1, servers[0].batches[0].getJSONArray("logRequest").getJSONObject(0).getInt("event"))
            // A 302 carries its Location as the redirect URL and 0 as the third field.
            assertEquals(HttpResponse(302, URL("http://localhost/next"), 0), send(servers[1].url))
            assertEquals(503, send(servers[2].url).code)
            // A batch holding NaN, which JSON cannot represent, is expected to give 400.
            assertEquals(400, send(servers[0].url, BatchedLogRequest(listOf(Double.NaN))).code)
        } finally {
            servers.forEach { it.stop() }
        }
        val loopback = InetAddress.getLoopbackAddress()
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there. The send then meets a refused connection, which is expected as 500.
        val closedPort = ServerSocket(0, 0, loopback).use { it.localPort }
        assertEquals(500, send(URL("http", loopback.hostAddress, closedPort, "/")).code)
    }

    @Test
    fun callbackGetsEachConvertedResponse() {
        val got = ArrayList<Any?>()
        val dispatcher = ActionDispatcher(ResultCallback { got.add(it) }, 0)
        val result = BillingResult(0, "ok")
        dispatcher.queryProductDetails(result)
        dispatcher.queryPurchases(result)
        dispatcher.sendPurchaseList(result, listOf(Purchase("{}", "sig")))
        dispatcher.sendPurchaseList(result, emptyList<Purchase>())
        // Each BillingResult is expected to become the list of its code and message, and each
        // purchase the list of its JSON and signature. The query responses carry empty strings in
        // their details and purchases fields.
        val converted = listOf(0, "ok")
        val expected = listOf(
            ProductDetailsResponse(converted, ""), PurchasesResponse(converted, ""),
            PurchaseListResponse(converted, listOf(listOf("{}", "sig"))), PurchaseListResponse(converted, emptyList()),
        )
        assertEquals(expected, got)
    }

    @Test
    fun choiceGoesToDartAndFailedRepliesAreLogged() {
        val sent = ArrayList<Pair<String, Any?>>()
        // Replies are used in order. A one-item list is success, a three-item list is a failure
        // with a code and message, and null is a lost channel, as ReplyHandler sorts them. The two
        // failures give the two log entries under InAppPurchasePlugin.
        val replies = mutableListOf(listOf<Any?>(null), listOf("code", "failed", null), null)
        val messenger = BinaryMessenger { channel, bytes, answer ->
            sent.add(channel to ObjectStreamCodec.decode(bytes))
            answer(ObjectStreamCodec.encode(replies.removeAt(0)))
        }
        val products = arrayListOf(ChoiceProduct("a", "offer", "inapp"), ChoiceProduct("b", null, "subs"), ChoiceProduct("c", null, "other"))
        val choice = UserChoice(JSONObject().put("originalExternalTransactionId", "").put("externalTransactionToken", "token"), products)
        repeat(3) { ActionDispatcher(InAppPurchaseCallbackApi(messenger), 0).notifyAlternativeBillingSelected(choice) }
        // Product c has type other, yet the expected message types it INAPP. The empty
        // originalExternalTransactionId is expected as null.
        val message = UserChoiceDetailsMessage(null, "token", listOf(
            UserChoiceProductMessage("a", "offer", ProductType.INAPP), UserChoiceProductMessage("b", null, ProductType.SUBS),
            UserChoiceProductMessage("c", null, ProductType.INAPP),
        ))
        assertEquals("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling" to listOf(message), sent[0])
        assertEquals(2, ShadowLog.getLogsForTag("InAppPurchasePlugin").size)
    }

    @Test
    fun eachDeferredTargetKeepsTheComponent() {
        val native = CrashlyticsNativeComponentDeferredProxy()
        val listener = CrashlyticsRemoteConfigListener()
        val appCheck = FirebaseAppCheckTokenProvider()
        val auth = FirebaseAuthCredentialsProvider()
        // Each target is paired with its own number. The provider returns c followed by that
        // number, so each stored value shows which call reached it.
        listOf(native to 9, listener to 10, appCheck to 15, auth to 0).forEach { (target, kind) -> ActionDispatcher(target, kind).handle { "c$kind" } }
        assertEquals(listOf("c9", "c10", "c15", "c0"), listOf(native.component, listener.remoteConfig, appCheck.appCheck, auth.authProvider))
    }

    @Test
    fun eachContinuationHandlesSuccessAndFailure() {
        val ok = Task<Any?>(listOf("doc"))
        val failed = Task<Any?>(null, IllegalStateException("lookup failed"))
        val coordinator = SessionReportingCoordinator()
        // For a successful task the coordinator is expected to return true and send a report. For
        // a failed task it returns false and sends none.
        assertEquals(listOf(true, false), listOf(ok, failed).map { ActionDispatcher(coordinator, 11).then(it) })
        assertEquals(listOf(listOf("doc")), coordinator.sentReports)
        val latch = CountDownLatch(1)
        ActionDispatcher(latch, 12).then(ok)
        assertEquals(0L, latch.count)
        var ran = false
        ActionDispatcher(Runnable { ran = true }, 13).then(ok)
        assertTrue(ran)
        // A success continuation returns a new task holding next plus the result. For a failed
        // task, the same task instance comes back unchanged.
        val next = ActionDispatcher(SuccessContinuation<Any, Any> { Task("next $it") }, 14)
        assertEquals("next [doc]", (next.then(ok) as Task<*>).result)
        assertSame(failed, next.then(failed))
        val transaction = Transaction()
        // For the transaction, a successful read returns the result and records it, while a failed
        // read rethrows the task's exception.
        assertEquals(listOf("doc"), ActionDispatcher(transaction, 0).then(ok))
        assertEquals(listOf("doc"), transaction.readDocuments)
        assertThrows(IllegalStateException::class.java) { ActionDispatcher(transaction, 0).then(failed) }
    }

    @Test
    fun signInResolvesFromPhoneOrStoredAssertion() {
        MultiFactorStore.resolvers["resolver"] = MultiFactorResolver()
        MultiFactorStore.assertions["stored"] = MultiFactorAssertion(null)
        // Builds args of resolver id, phone arguments and the stored assertion id, then returns
        // what the reply handle received.
        fun ask(resolverId: String, phone: PhoneArguments?) =
            ReplyHandle().also { ActionDispatcher(Any(), 0).onMessage(arrayListOf(resolverId, phone, "stored"), it) }.replied
        // With phone arguments, the assertion comes from a phone credential of id and code.
        // Without them, the stored assertion is used. An unknown resolver gives an error list
        // whose second item is the message.
        assertEquals(listOf(MultiFactorAssertion(PhoneAuthCredential("id", "123"))), ask("resolver", PhoneArguments("id", "123")))
        assertEquals(listOf(MultiFactorAssertion(null)), ask("resolver", null))
        assertEquals("Resolver not found", (ask("unknown", null) as List<*>)[1])
    }

    @Test
    fun progressReachesTheSink() {
        val events = ArrayList<Any?>()
        val progress = LoadBundleTaskProgress(1, 2)
        ActionDispatcher(EventSink { events.add(it) }, 0).onProgress(progress)
        assertEquals(listOf(progress), events)
    }
}
