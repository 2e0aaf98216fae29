/*
 * Asks SelraTor to upgrade from the current product to the new one, passing this activity, and only
 * logs the returned result.
 */
package io.selrator.webview

import android.util.Log
import io.selrator.core.SelraTor

internal suspend fun WebViewPaywallActivity.upgradeSubscriptionAndLog(
    newProductIdentifier: String,
    currentProductIdentifier: String
) {
    val result = SelraTor.upgradeSubscription(
        this,
        newProductIdentifier,
        currentProductIdentifier
    )
    Log.d("WebViewPaywallActivity", "[BD-SUBMGT] upgrade_subscription result=$result")
}
