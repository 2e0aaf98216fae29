/*
 * The outcome of restoring purchases: the owned purchases, or why the store could not list them.
 */
package io.selrator.core

/**
 * Result of SelraTor.restorePurchases.
 */
sealed class RestoreResult {
    /** The store's owned purchases; empty when there is nothing to restore. */
    data class Restored(val items: List<RestoredPurchase>) : RestoreResult()

    /** The store could not list the purchases. */
    data class Failed(val error: Throwable) : RestoreResult()
}
