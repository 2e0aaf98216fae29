/*
 * Runs the paywall's post-purchase action after a purchase or subscription change. The action is
 * the paywall JSON's "postPurchaseAction" object: type "dismiss" (also when the object or its type
 * is missing) finishes the Activity and calls onDismiss, "open_url" opens its url and then
 * dismisses, and "stay" leaves the paywall open. The page is told first with a
 * selrator:post_purchase event; the action then runs after the optional delayMs.
 */
package io.selrator.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Executes the post-purchase action configured in the paywall JSON.
 */
object PostPurchaseActionExecutor {
    private const val TAG = "PostPurchaseActionExecutor"

    fun execute(
        configJson: String?,
        context: Context,
        webView: WebView?,
        onDismiss: () -> Unit,
        scope: CoroutineScope
    ) {
        val action = try {
            configJson?.let { JSONObject(it).optJSONObject("postPurchaseAction") }
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable paywall JSON, using dismiss: ${e.message}")
            null
        } ?: JSONObject()
        val type = action.optString("type").ifEmpty { "dismiss" }
        val url = action.optString("url")
        val delayMs = action.optLong("delayMs", 0L)
        Log.d(TAG, "postPurchaseAction type=$type delayMs=$delayMs")

        val detail = JSONObject().put("type", type).put("url", url).put("delayMs", delayMs)
        val js = "window.dispatchEvent(new CustomEvent('selrator:post_purchase', { detail: $detail }));"
        webView?.post { webView.evaluateJavascript(js, null) }

        scope.launch {
            if (delayMs > 0) delay(delayMs)
            when (type) {
                "stay" -> return@launch
                "open_url" -> if (url.isNotEmpty()) {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "Cannot open $url: ${e.message}")
                    }
                }
            }
            (context as? Activity)?.finish()
            onDismiss()
        }
    }
}
