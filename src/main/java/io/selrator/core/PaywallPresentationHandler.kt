package io.selrator.core

/**
 * What the paywall does after a successful purchase: run its post-purchase actions, or stay open.
 */
enum class PostPurchaseBehavior { DISMISS, KEEP_OPEN }

/**
 * Callbacks of one paywall presentation (SelraTor.presentPaywall).
 *
 * @param onPurchaseSuccess Called with the purchased product id; its answer decides whether the paywall stays
 * @param onDismiss Called with the paywall id when the paywall is dismissed
 */
class PaywallPresentationHandler(
    val onPurchaseSuccess: ((String) -> PostPurchaseBehavior)? = null,
    val onDismiss: ((String) -> Unit)? = null
)
