/*
 * The store that SelraTor buys, restores and changes subscriptions through. SelraTor keeps one in
 * SelraTor.store; the app-store billing service itself is not part of this SDK build.
 */
package io.selrator.core

import android.app.Activity

/**
 * A billing store: starts purchases, lists the purchases the user owns and changes subscriptions.
 */
interface BillingStore {
    /** Starts the store's purchase flow for [productId] from [activity]. */
    suspend fun purchase(activity: Activity, productId: String): PurchaseResult

    /** The purchases the store says the user owns. */
    suspend fun queryPurchases(): Result<List<RestoredPurchase>>

    /** Replaces the subscription [currentProductId] with [newProductId]. */
    suspend fun changeSubscription(activity: Activity, newProductId: String, currentProductId: String): PurchaseResult
}

/**
 * One purchase the store reports as owned.
 */
data class RestoredPurchase(val productId: String)
