/*
 * Prefetches each survey id through SelraTor's survey manager.
 */
package io.selrator.webview

import android.util.Log
import io.selrator.core.SelraTor

internal suspend fun PaywallWebViewBridge.fetchSurveyConfigs(ids: Set<String>) {
    // If getting the manager throws, sm is null and every fetch is skipped; a failure for one id
    // is logged and the loop moves on.
    val sm = try { SelraTor.getSurveyManager() } catch (e: Exception) { null }
    for (id in ids) {
        try {
            sm?.fetchSurvey(id)
        } catch (e: Exception) {
            Log.w("WebViewPaywallActivity", "[BD-SURVEY] Prefetch failed for $id: ${e.message}")
        }
    }
}
