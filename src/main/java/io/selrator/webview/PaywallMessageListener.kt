/*
 * Declares the callbacks a host implements to react to messages from the paywall renderer, such as
 * purchases, restores, links, sharing, journey steps, state changes, and renderer readiness or
 * errors. Implementers must supply every member that has no body. The subscription management,
 * OAuth, action and survey callbacks have empty default bodies, so they can be left out.
 */
package io.selrator.webview

import io.selrator.survey.SurveyAnswer

/**
 * Interface for receiving messages from the paywall WebView.
 * Implement this to handle purchase, restore, close, and lifecycle events.
 */
interface PaywallMessageListener {
    /**
     * Any of the three identifiers may be null, so the implementer chooses which one to resolve
     * the product by; metadata is never null but may be empty.
     */
    fun onPurchase(
        productIdentifier: String?,
        packageId: String?,
        offeringId: String?,
        metadata: Map<String, Any?>
    )
    fun onRestore()
    fun onClose()
    fun onOpenUrl(url: String)
    fun onOpenTerms()
    fun onOpenPrivacy()
    fun onDeeplink(url: String)
    fun onShowPaywall(paywallId: String)
    fun onShowSurvey(surveyId: String)
    fun onShare(title: String, text: String, url: String)
    fun onCopyToClipboard(text: String)
    fun onCustomEvent(eventId: String, metadata: Map<String, Any?>)
    /**
     * Unlike onCustomEvent, the properties map here may be null, so callers must handle a missing
     * map and an empty one separately.
     */
    fun onTrack(eventName: String, properties: Map<String, Any>?)
    // State change from WebView
    fun onStateChanged(key: String, value: Any?, previousValue: Any?)
    // Journey navigation from WebView
    fun onJourneyNext(stepIndex: Int?)
    /**
     * A null stepIndex means no explicit target step was given for the journey move.
     */
    fun onJourneyPrevious(stepIndex: Int?)
    // Toggle/select button interaction from WebView
    fun onSetSelected(targetComponentId: String, selectionAction: String?)
    // Renderer lifecycle
    fun onReady(version: String, metadata: Map<String, Any?>)
    fun onError(code: String, message: String, details: Map<String, Any?>?)

    // Optional callbacks (default no-op).
    fun onManageSubscription() { /* no-op */ }
    fun onRequestRefund(productIdentifier: String?) { /* no-op */ }
    fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) { /* no-op */ }
    fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) { /* no-op */ }

    // OAuth callback
    fun onOAuth(provider: String, componentId: String) { /* no-op */ }
    /**
     * The idempotency key may be null; when present it lets an implementer ignore a repeated
     * delivery of the same action.
     */
    fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>
    ) { /* no-op */ }
    /**
     * The answers arrive already converted, which SurveyAnswerBridgeMapper does from raw bridge
     * maps.
     */
    fun onSubmitSurvey(surveyId: String, answers: List<SurveyAnswer>) { /* no-op */ }
}
