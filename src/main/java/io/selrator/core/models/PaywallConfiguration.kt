package io.selrator.core.models

/**
 * What WebViewPaywallActivity is started with: the raw paywall JSON the renderer draws.
 */
data class PaywallConfiguration(
    val rendererJson: String?
)
