package io.selrator.core

/**
 * An analytics event handed to the delegate.
 */
data class SelraTorAnalyticsEvent(
    val name: String,
    val properties: Map<String, Any?>
)

/**
 * App-side callbacks of the SDK; every method has an empty default.
 */
interface SelraTorDelegate {
    fun onRequestRefundStarted(productId: String?) {}
    fun onAnalyticsEvent(event: SelraTorAnalyticsEvent) {}
}
