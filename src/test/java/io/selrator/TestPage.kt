package io.selrator

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import io.selrator.core.InterfaceStyle
import io.selrator.core.SelraTor
import io.selrator.stubs.StoreStandIn
import io.selrator.webview.PaywallWebViewBridge
import io.selrator.webview.WebViewPaywallActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView evaluates (ShadowWebView keeps only the last); set in robolectric.properties. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Plays the renderer page the way its JavaScript would, and launches screens the way an app does. */
object TestPage {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (work on Dispatchers.IO ends on real threads). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            idle()
            if (condition() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Launches WebViewPaywallActivity through startWithJson from a host Activity. */
    fun launchPaywall(json: String, host: Activity = host()): ActivityController<WebViewPaywallActivity> {
        WebViewPaywallActivity.startWithJson(host, json)
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(WebViewPaywallActivity::class.java, intent).setup()
    }

    /** A launched paywall whose renderer page has finished loading. */
    fun openPaywall(json: String): WebViewPaywallActivity =
        launchPaywall(json).get().also { finishLoad(it.webView) }

    fun finishLoad(webView: WebView) {
        webView.webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
    }

    fun bridge(webView: WebView) =
        shadowOf(webView).getJavascriptInterface(PaywallWebViewBridge.BRIDGE_NAME) as PaywallWebViewBridge

    /** Posts a version-1 envelope carrying the session nonce, as the wrapped AndroidBridge does. */
    fun post(webView: WebView, type: String, payload: String = "{}", meta: String = "") {
        val bridge = bridge(webView)
        bridge.postMessage("""{"version":1,"type":"$type","payload":$payload,"meta":{$meta${if (meta.isEmpty()) "" else ","}"nonce":"${bridge.sessionNonce}"}}""")
        idle()
    }

    fun scripts(webView: WebView): List<String> = Shadow.extract<RecordingWebView>(webView).scripts

    /** The config the last injection handed to window.loadPaywallData (it travels as Base64). */
    fun injectedConfig(webView: WebView): JSONObject {
        val script = scripts(webView).last { "loadPaywallData" in it && "atob('" in it }
        return JSONObject(String(Base64.decode(script.substringAfter("atob('").substringBefore("')"), Base64.DEFAULT)))
    }

    /** The first WebView in an Activity's view tree. */
    fun webViewOf(activity: Activity): WebView = findWebView(activity.window.decorView)!!

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /** Puts the SDK back as a fresh process has it. */
    fun resetSdk() {
        SelraTor.reset()
        SelraTor.store = StoreStandIn()
        SelraTor.setInterfaceStyle(InterfaceStyle.SYSTEM)
    }
}
