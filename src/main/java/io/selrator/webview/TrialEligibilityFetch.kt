/*
 * Queries the trial eligibility manager for the given products and returns a map keyed by product
 * ID, or null on any failure.
 */
package io.selrator.webview

import android.util.Log
import io.selrator.core.SelraTor
import io.selrator.core.models.TrialEligibility

/**
 * Fetches trial eligibility for a list of product IDs and returns the result.
 */
internal class TrialEligibilityFetch(
    private val productIds: List<String>,
    private val activity: WebViewPaywallActivity
) {
    suspend fun fetch(): Map<String, TrialEligibility>? {
        return try {
            val result = SelraTor.trialEligibilityManager
                .checkTrialEligibility(productIds)
            // A failed result becomes null without any log; only a thrown exception is logged, and
            // only when the activity enables logging.
            result.getOrNull()
        } catch (e: Exception) {
            if (activity.enableLogging) {
                Log.w("WebViewPaywallActivity", "Trial eligibility fetch failed: ${e.message}")
            }
            null
        }
    }
}
