/*
 * The outcome of a store purchase or subscription change, as the paywall reacts to it.
 */
package io.selrator.core

/**
 * Result of SelraTor.purchase, upgradeSubscription and downgradeSubscription.
 */
sealed class PurchaseResult {
    /** The purchase went through. */
    data class Purchased(val productId: String, val transactionId: String) : PurchaseResult()

    /** The product was already owned and is restored. */
    data class Restored(val productId: String) : PurchaseResult()

    /** The user cancelled the store's purchase flow. */
    data object Cancelled : PurchaseResult()

    /** The purchase waits for approval (for example, a parent's). */
    data object Pending : PurchaseResult()

    /** The purchase did not go through; [error] tells why. */
    data class Failed(val error: Throwable) : PurchaseResult()
}
