/*
 * Checks how ImmediatePaywallHandler presents a paywall in place over a host activity: the stored
 * immediate ids, a WebView preloaded by WebViewPoolManager, and an on-demand WebView that first
 * shows a placeholder. LastLoadedWebView shadows WebView.loadUrl to capture which WebView loaded
 * last and whether the bridge interface was attached at that moment. The tests then finish loads
 * and complete evaluateJavascript callbacks by hand, stepping through config injection and the
 * placeholder swap, and the pool is released after each test.
 */
package io.selrator.webview

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import io.selrator.TestPage
import io.selrator.webview.WebViewPoolManager.PlacementConfig
import io.selrator.webview.WebViewPoolManager.PreloadPriority
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Keeps the WebView that last loaded a page (the handler's on-demand WebView is held nowhere else)
 * and whether it had the bridge then.
 */
@Implements(WebView::class)
class LastLoadedWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        // Both fields are set before the real load, so bridgedAtLoad reflects the interface as it
        // stood when the URL was requested.
        last = view
        bridgedAtLoad = getJavascriptInterface(PaywallWebViewBridge.BRIDGE_NAME) != null
        super.loadUrl(url)
    }

    /**
     * Held in the companion so tests can read them without the shadow; tests clear last before the
     * load they want to observe.
     */
    companion object { var last: WebView? = null; var bridgedAtLoad = false }
}

/** Paywalls presented in place over the host activity by ImmediatePaywallHandler. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LastLoadedWebView::class])
class ImmediatePaywallTest {
    private val json = """{"id":"imm","components":[]}"""

    @After
    fun stop() = WebViewPoolManager.releaseAll()

    /**
     * True once the most recent evaluated script hands the config to window.loadPaywallData;
     * earlier scripts are not checked.
     */
    private fun injected(webView: WebView) = shadowOf(webView).lastEvaluatedJavascript?.contains("window.loadPaywallData(config)") == true

    @Test
    fun aLaterStoreOfImmediateIdsReplacesTheEarlierOne() {
        val host = TestPage.host()
        // A single IMMEDIATE placement for imm makes it show immediately.
        ImmediatePaywallHandler.storeImmediatePaywallIds(host, listOf(PlacementConfig("a", "imm", PreloadPriority.IMMEDIATE)))
        assertTrue(ImmediatePaywallHandler.shouldShowImmediately(host, "imm"))
        // Storing an empty list replaces the earlier ids rather than adding to them, so imm no
        // longer shows immediately.
        ImmediatePaywallHandler.storeImmediatePaywallIds(host, emptyList())
        assertFalse(ImmediatePaywallHandler.shouldShowImmediately(host, "imm"))
    }

    @Test
    fun preloadedPaywallReloadsWithTheBridgeGetsTheConfigAndItsCloseDismisses() {
        val host = TestPage.host()
        // The pool starts with no placements; imm is registered afterwards and the looper is idled
        // so it is preloaded.
        WebViewPoolManager.initialize(host, emptyList(), "key") {}
        WebViewPoolManager.registerPaywall("imm", "immediate")
        TestPage.idle()
        val pooled = WebViewPoolManager.peekPreloaded("imm")!!.webView
        // Cleared so the assertion below sees only the load done by presentImmediately.
        LastLoadedWebView.last = null
        var dismissed = false
        ImmediatePaywallHandler.presentImmediately(host, "imm", json) { dismissed = true }
        // The same pooled WebView is reloaded, with the bridge attached before loadUrl.
        assertSame(pooled, LastLoadedWebView.last)
        assertTrue(LastLoadedWebView.bridgedAtLoad)
        // The config is injected only after the reload finishes, not when presentation starts.
        assertFalse(injected(pooled))
        TestPage.finishLoad(pooled)
        assertTrue(injected(pooled))
        // A close message from the page finishes the host and runs the dismissal callback.
        TestPage.post(pooled, "close")
        assertTrue(host.isFinishing)
        assertTrue(dismissed)
    }

    @Test
    fun onDemandPaywallIsInjectedAfterLoadingThenReplacesThePlaceholder() {
        val host = TestPage.host()
        // cold was never preloaded, so the handler builds its own WebView and shows
        // ImmediatePlaceholderView in content first.
        ImmediatePaywallHandler.presentImmediately(host, "cold", json) {}
        val content = host.findViewById<ViewGroup>(android.R.id.content)!!
        assertTrue(content.getChildAt(0) is ImmediatePlaceholderView)
        val webView = LastLoadedWebView.last!!
        assertEquals("file:///android_asset/paywall-renderer.html", shadowOf(webView).lastLoadedUrl)
        fun swapped() {
            // Idles the main looper 300 ms, then expects the WebView to be the only child of
            // content, at full opacity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50 + 250))
            assertEquals(1, content.childCount)
            assertSame(webView, content.getChildAt(0))
            assertEquals(1f, webView.alpha)
        }
        TestPage.finishLoad(webView)
        assertTrue(injected(webView))
        // Kept so it can be completed after the callback of the second load.
        val firstSwap = shadowOf(webView).lastEvaluatedJavascriptCallback
        // A redirect finishes before the first swap has faded the placeholder out
        TestPage.finishLoad(webView)
        // Completing both callbacks, the older one first, must still leave exactly one WebView
        // child.
        firstSwap.onReceiveValue(null)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        swapped()
        // A reload once the placeholder is gone
        TestPage.finishLoad(webView)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        swapped()
    }
}
