/*
 * WebViewClient for pooled paywall pages.
 */
package io.selrator.webview

import android.content.Intent
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the renderer's own file pages in the WebView and hands any other link to the system
 * with ACTION_VIEW.
 */
class PaywallWebViewClient(private val paywallId: String) : WebViewClient() {

    companion object {
        private const val TAG = "PaywallWebViewClient"
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        if (uri.scheme == "file") return false
        try {
            // The pooled WebView may run on the application context, so a new task is needed.
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view?.context?.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "[$paywallId] Cannot open $uri: ${e.message}")
        }
        return true
    }
}
