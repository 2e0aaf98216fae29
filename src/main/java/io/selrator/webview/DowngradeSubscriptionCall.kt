/*
 * Asks SelraTor to downgrade from the current product to the new one, with the activity as context,
 * and only logs the outcome; nothing is returned or sent to the page.
 */
package io.selrator.webview

import android.util.Log
import io.selrator.core.SelraTor

/**
 * Handles SelraTor.downgradeSubscription() for the WebView paywall.
 */
internal class DowngradeSubscriptionCall(
    private val activity: WebViewPaywallActivity,
    private val newProductIdentifier: String,
    private val currentProductIdentifier: String
) {
    suspend fun perform() {
        val result = SelraTor.downgradeSubscription(
            activity,
            newProductIdentifier,
            currentProductIdentifier
        )
        Log.d("WebViewPaywallActivity", "[BD-SUBMGT] downgrade_subscription result=$result")
    }
}
