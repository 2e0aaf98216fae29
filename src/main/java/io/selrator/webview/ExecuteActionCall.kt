/*
 * Sends a component action to the API client and reports the outcome to the page as a
 * selrator:execute_action_result DOM event. A JSON object echoing the idempotency key, action type
 * and component ID gets either success with data or failure with an error message, then is
 * evaluated in the WebView.
 */
package io.selrator.webview

import android.util.Log
import io.selrator.core.DependencyContainer
import org.json.JSONObject

/**
 * Runs an action through the API client for the WebView paywall JS bridge
 * and dispatches the result back to the page.
 */
internal class ExecuteActionCall(
    private val paywallId: String?,
    private val activity: WebViewPaywallActivity,
    private val container: DependencyContainer,
    private val componentId: String,
    private val actionType: String,
    private val idempotencyKey: String?,
    private val metadata: Map<String, Any?>?
) {
    suspend fun perform() {
        // The passed ID wins over the activity's; if both are null or the chosen one is empty,
        // executeAction receives null.
        val effectivePaywallId = paywallId ?: activity.paywallId ?: ""
        val result = container.apiClient.executeAction(
            effectivePaywallId.takeIf { it.isNotEmpty() },
            componentId,
            actionType,
            idempotencyKey,
            metadata
        )

        val resultJson = JSONObject()
        // JSONObject.NULL keeps the key present as a JS null, because putting a Kotlin null into a
        // JSONObject removes the key.
        resultJson.put("idempotencyKey", idempotencyKey ?: JSONObject.NULL)
        resultJson.put("actionType", actionType)
        resultJson.put("componentId", componentId)

        result.onSuccess { responseMap ->
            if (activity.enableLogging) {
                Log.d("WebViewPaywallActivity", "Successfully executed action $actionType: $responseMap")
            }
            resultJson.put("success", true)
            resultJson.put("data", JSONObject(responseMap))
        }

        result.onFailure { error ->
            Log.w("WebViewPaywallActivity", "Failed to execute action $actionType", error)
            resultJson.put("success", false)
            resultJson.put("error", error.message ?: "Unknown error")
        }

        val js = "window.dispatchEvent(new CustomEvent('selrator:execute_action_result', { detail: $resultJson }));"
        // WebView methods must run on its UI thread, so the script is posted to the WebView rather
        // than evaluated from the coroutine directly.
        activity.webView.post {
            activity.webView.evaluateJavascript(js, null)
        }
    }
}
