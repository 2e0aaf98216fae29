/*
 * Decides which products still get their introductory offer: a product is eligible when the store
 * holds no purchase of it.
 */
package io.selrator.core

import android.util.Log
import io.selrator.core.models.TrialEligibility

/**
 * Checks trial eligibility against the purchases owned in SelraTor's store.
 */
class TrialEligibilityManager {
    companion object {
        private const val TAG = "TrialEligibilityManager"
    }

    /**
     * Returns the eligibility of each of [productIds], keyed by product ID, or the store's failure.
     */
    suspend fun checkTrialEligibility(productIds: List<String>): Result<Map<String, TrialEligibility>> {
        return SelraTor.store.queryPurchases().map { owned ->
            val ownedIds = owned.map { it.productId }.toSet()
            productIds.associateWith {
                if (it in ownedIds) TrialEligibility.INELIGIBLE else TrialEligibility.ELIGIBLE
            }
        }.onFailure { Log.w(TAG, "Trial eligibility check failed: ${it.message}") }
    }
}
