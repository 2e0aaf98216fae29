/*
 * Stand-in for the app-store billing service (Google Play Billing), which cannot run in this build.
 * It is not a store: it never sells anything and always answers unpaid. A purchase or subscription
 * change fails saying no store is available, and the user owns no purchases.
 */
package io.selrator.stubs

import android.app.Activity
import android.util.Log
import io.selrator.core.BillingStore
import io.selrator.core.PurchaseResult
import io.selrator.core.RestoredPurchase

/**
 * The plain, unpaid store SelraTor uses when no billing service is present.
 */
class StoreStandIn : BillingStore {
    companion object {
        private const val TAG = "StoreStandIn"
        private const val NO_STORE = "No store is available"
    }

    override suspend fun purchase(activity: Activity, productId: String): PurchaseResult {
        Log.w(TAG, "purchase($productId): $NO_STORE")
        return PurchaseResult.Failed(IllegalStateException(NO_STORE))
    }

    override suspend fun queryPurchases(): Result<List<RestoredPurchase>> = Result.success(emptyList())

    override suspend fun changeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String
    ): PurchaseResult {
        Log.w(TAG, "changeSubscription($currentProductId -> $newProductId): $NO_STORE")
        return PurchaseResult.Failed(IllegalStateException(NO_STORE))
    }
}
