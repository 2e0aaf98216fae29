/*
 * Restores purchases through SelraTor and reports the outcome with a log line and a toast. A
 * restore that returns at least one product sets RESULT_OK with an "action" extra of "restore" and
 * finishes the activity. An empty restore or a Failed result leaves the activity open.
 */
package io.selrator.webview

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import io.selrator.core.SelraTor
import io.selrator.core.RestoreResult

internal suspend fun WebViewPaywallActivity.restorePurchasesAndReport() {
    try {
        val result = SelraTor.restorePurchases()
        when (result) {
            is RestoreResult.Restored -> {
                val ids = result.items.map { it.productId }
                Log.i("WebViewPaywallActivity", "✅ Restore successful: $ids")
                Toast.makeText(
                    this,
                    if (ids.isNotEmpty()) "Restored ${ids.size} purchase(s)" else "No purchases to restore",
                    Toast.LENGTH_SHORT
                ).show()
                // An empty restore only shows the toast and does not return a result.
                if (ids.isNotEmpty()) {
                    val intent = Intent().apply {
                        putExtra("action", "restore")
                    }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
            is RestoreResult.Failed -> {
                Log.w("WebViewPaywallActivity", "Restore failed: ${result.error.message}")
                Toast.makeText(this, "Restore failed: ${result.error.message}", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    } catch (e: Exception) {
        // Exceptions thrown during the restore are only logged; unlike a Failed result, they show
        // no toast.
        Log.e("WebViewPaywallActivity", "Restore exception", e)
    }
}
