/*
 * Starts a store purchase for one product from the paywall and reacts to each PurchaseResult case.
 * On success it records an OK activity result, lets the current presentation handler keep the
 * paywall open, and otherwise runs the configured post-purchase actions. Failures and exceptions
 * show a short toast, while the other outcomes only log.
 */
package io.selrator.webview

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import io.selrator.core.SelraTor
import io.selrator.core.PostPurchaseActionExecutor
import io.selrator.core.PostPurchaseBehavior
import io.selrator.core.PurchaseResult
import kotlinx.coroutines.CancellationException

/**
 * Handles SelraTor.purchase() from the WebView paywall JS bridge.
 */
internal class PurchaseCall(
    private val productId: String,
    private val activity: WebViewPaywallActivity
) {
    suspend fun perform() {
        try {
            Log.e("WebViewPaywallActivity", "[BD-PURCHASE] Calling SelraTor.purchase('$productId') NOW")
            val result = SelraTor.purchase(activity, productId)
            Log.e("WebViewPaywallActivity", "[BD-PURCHASE] SelraTor.purchase() returned: $result")
            when (result) {
                is PurchaseResult.Purchased -> {
                    Log.e("WebViewPaywallActivity", "[BD-PURCHASE] \u2705 SUCCESS \u2014 productId=${result.productId}, txId=${result.transactionId}")
                    // The result intent tells the caller that a purchase succeeded and which
                    // product was bought; it is set before the handler check, so it still holds
                    // when the paywall stays open.
                    val resultIntent = Intent()
                    resultIntent.putExtra("action", "purchase")
                    resultIntent.putExtra("purchase_success", true)
                    resultIntent.putExtra("product_id", result.productId)
                    activity.setResult(android.app.Activity.RESULT_OK, resultIntent)
                    // Check if handler wants to keep paywall open.
                    val handlerBehavior = SelraTor.currentPresentationHandler
                        ?.onPurchaseSuccess?.invoke(result.productId)
                    // A missing handler or callback yields null, which falls through to the
                    // post-purchase actions just like any behavior other than KEEP_OPEN.
                    if (handlerBehavior == PostPurchaseBehavior.KEEP_OPEN) {
                        Log.d("WebViewPaywallActivity", "[BD-PURCHASE] Handler returned KEEP_OPEN \u2014 staying on paywall")
                        return
                    }
                    // A paywall JSON without an id hands an empty string to onDismiss.
                    val paywallId = activity.paywallId ?: ""
                    // The lambda reports dismissal to the presentation handler, and the executor
                    // is given the activity's lifecycleScope.
                    PostPurchaseActionExecutor.execute(
                        activity.paywallConfigJson,
                        activity,
                        activity.webView,
                        {
                            SelraTor.currentPresentationHandler?.onDismiss?.invoke(paywallId)
                        },
                        activity.lifecycleScope
                    )
                }
                is PurchaseResult.Restored -> {
                    // Restored and pending results set no activity result and leave the paywall as
                    // it is.
                    Log.i("WebViewPaywallActivity", "[BD-PURCHASE] Purchase restored \u2014 productId=${result.productId}")
                }
                is PurchaseResult.Cancelled -> {
                    Log.e("WebViewPaywallActivity", "[BD-PURCHASE] User cancelled \u2014 staying on paywall")
                    // Stay on paywall.
                }
                is PurchaseResult.Pending -> {
                    Log.i("WebViewPaywallActivity", "[BD-PURCHASE] Pending approval")
                }
                is PurchaseResult.Failed -> {
                    Log.e("WebViewPaywallActivity", "[BD-PURCHASE] \u274c FAILURE \u2014 error=${result.error.message}")
                    Toast.makeText(activity, "Purchase failed: ${result.error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (ex: CancellationException) {
            // Leaving the paywall cancels the purchase's scope; that is passed on, not shown.
            throw ex
        } catch (ex: Exception) {
            // Any other exception thrown in the try, including from the handler or the
            // post-purchase actions, ends here with a short toast; an OK result already set on the
            // success path is kept.
            Log.e("WebViewPaywallActivity", "[BD-PURCHASE] \u274c EXCEPTION in purchase coroutine", ex)
            Toast.makeText(activity, "Purchase error: ${ex.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
