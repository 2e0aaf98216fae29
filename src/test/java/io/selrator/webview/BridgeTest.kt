/*
 * Feeds raw JSON envelopes straight into PaywallWebViewBridge.postMessage and records, through a
 * reflective proxy, which listener callback fires with which arguments. The tests cover how
 * payload fields map to action-listener and message-listener callbacks, how parse errors, unknown
 * types, nonces and page origins become onError codes, and how purchases need a product and are
 * throttled against the main looper clock. Call order inside each test matters, because nonce,
 * origin and rate-limit state carry over from one message to the next.
 */
package io.selrator.webview

import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

/** An app's own WebView wired with PaywallWebViewBridge.setup, and the checks every message passes. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val webView = WebView(app)
    /**
     * Every listener callback in arrival order, as the method name followed by its arguments.
     */
    private val calls = mutableListOf<List<Any?>>()

    /** A host listener that records each callback as [name, args...]. */
    private inline fun <reified T> listener(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
            when (m.name) {
                "hashCode" -> 0
                "equals" -> false
                "toString" -> "listener"
                else -> { calls += listOf(m.name) + (args?.toList() ?: emptyList()); null }
            }
        } as T

    /**
     * Wraps type, payload and meta in a version 1 envelope; payload and meta are spliced in as raw
     * text, so they must already be valid JSON.
     */
    private fun PaywallWebViewBridge.post(type: String, payload: String = "{}", meta: String = "{}") =
        postMessage("""{"version":1,"type":"$type","payload":$payload,"meta":$meta}""")

    @Test
    fun actionListenerGetsTheEventsWithTheirValues() {
        val bridge = PaywallWebViewBridge.setup(webView, app, listener<PaywallActionListener>())
        bridge.post("custom_event", """{"eventId":"e1","plan":"y"}""")
        bridge.post("track", """{"eventName":"view","properties":{"plan":"annual","n":2}}""")
        bridge.post("funnel_next", """{"stepIndex":2}""")
        bridge.post("journey_previous")
        bridge.post("set_selected", """{"targetComponentId":"c1","selectionAction":"toggle"}""")
        // Expected mapping: custom_event passes eventId and the whole payload, track passes
        // eventName and properties, funnel_next reaches onJourneyNext with stepIndex,
        // journey_previous reaches onJourneyPrevious with null, and set_selected passes
        // targetComponentId and selectionAction.
        assertEquals(listOf(
            listOf("onCustomEvent", "e1", mapOf("eventId" to "e1", "plan" to "y")),
            listOf("onTrackEvent", "view", mapOf("plan" to "annual", "n" to 2)),
            listOf("onJourneyNext", 2),
            listOf("onJourneyPrevious", null),
            listOf("onSetSelected", "c1", "toggle"),
        ), calls)
    }

    @Test
    fun messageListenerGetsReadyErrorAndStateChanges() {
        val bridge = PaywallWebViewBridge.setup(webView, app, listener<PaywallMessageListener>())
        bridge.post("ready", """{"version":"2.1"}""")
        bridge.post("error", """{"code":"E1","message":"boom","details":{"field":"price"}}""")
        bridge.post("state_changed", """{"key":"plan","value":"y","previousValue":"m"}""")
        // ready passes version and the whole payload, error passes code, message and details, and
        // state_changed passes key, value and previousValue.
        assertEquals(listOf(
            listOf("onReady", "2.1", mapOf("version" to "2.1")),
            listOf("onError", "E1", "boom", mapOf("field" to "price")),
            listOf("onStateChanged", "plan", "y", "m"),
        ), calls)
    }

    @Test
    fun badJsonUnknownTypeNonceAndOriginAreRejected() {
        val bridge = PaywallWebViewBridge.setup(webView, app, listener<PaywallMessageListener>())
        // Text that is not JSON and an unknown type both come back as onError PARSE_ERROR.
        bridge.postMessage("not json")
        bridge.post("fly")
        bridge.post("close") // before the nonce wrapper is in place a message needs no nonce
        // onPageFinished evaluates a script; completing its callback turns on the nonce check,
        // after which a close with no nonce or a wrong one gets FORBIDDEN_NONCE.
        bridge.onPageFinished("file:///android_asset/paywall-renderer.html")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        bridge.post("close")
        bridge.post("close", meta = """{"nonce":"wrong"}""")
        bridge.post("close", meta = """{"nonce":"${bridge.sessionNonce}"}""")
        // Once the current page URL is a foreign https origin, even the correct nonce is refused
        // with FORBIDDEN_ORIGIN.
        bridge.setCurrentPageUrl("https://evil.example/")
        bridge.post("close", meta = """{"nonce":"${bridge.sessionNonce}"}""")
        assertEquals(
            listOf("PARSE_ERROR", "PARSE_ERROR", "onClose", "FORBIDDEN_NONCE", "FORBIDDEN_NONCE", "onClose", "FORBIDDEN_ORIGIN"),
            calls.map { if (it[0] == "onError") it[1] else it[0] }
        )
    }

    @Test
    fun purchaseNeedsAProductAndIsRateLimitedToOnePer2Seconds() {
        val bridge = PaywallWebViewBridge.setup(webView, app, listener<PaywallMessageListener>())
        val clock = shadowOf(Looper.getMainLooper())
        // Advances 2 s so the bridge's start window no longer blocks the first valid purchase.
        clock.idleFor(Duration.ofSeconds(2))
        // offeringId alone names no product, so this gives INVALID_PAYLOAD.
        bridge.post("purchase", """{"offeringId":"o1"}""")
        bridge.post("purchase", """{"productIdentifier":"p1"}""")
        // The repeat of p1 in the same instant is dropped without any callback.
        bridge.post("purchase", """{"productIdentifier":"p1"}""")
        // k1 at 1999 ms after the accepted p1 is still inside the window and is dropped; at 2000
        // ms it passes.
        clock.idleFor(Duration.ofMillis(1999))
        bridge.post("purchase", """{"packageId":"k1"}""")
        clock.idleFor(Duration.ofMillis(1))
        bridge.post("purchase", """{"packageId":"k1"}""")
        assertEquals(listOf("INVALID_PAYLOAD", "onPurchase:p1", "onPurchase:k1"), calls.map {
            // A packageId-only purchase arrives with a null first argument and the package id
            // next, hence the fallback to it[2].
            if (it[0] == "onError") it[1] else "${it[0]}:${it[1] ?: it[2]}"
        })
    }
}
