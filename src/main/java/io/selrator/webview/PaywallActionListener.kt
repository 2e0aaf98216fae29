package io.selrator.webview

/**
 * Listener for paywall actions from the web layer.
 */
interface PaywallActionListener {
    /** User tapped "Purchase" button */
    fun onPurchase(metadata: Map<String, Any?>)

    /** User tapped "Restore Purchases" button */
    fun onRestore()

    /** User tapped "Close" button */
    fun onClose()

    /** User tapped external link */
    fun onOpenUrl(url: String)

    /** User tapped "Terms of Service" link */
    fun onOpenTerms()

    /** User tapped "Privacy Policy" link */
    fun onOpenPrivacy()

    /** User triggered deep link */
    fun onDeeplink(url: String)

    /** Request to show another paywall */
    fun onShowPaywall(paywallId: String)

    /** Request to show survey inline */
    fun onShowSurvey(surveyId: String)

    /** Request native share sheet */
    fun onShare(title: String, text: String, url: String)

    /** Copy text to clipboard */
    fun onCopyToClipboard(text: String)

    /** Custom event from paywall (analytics). */
    fun onCustomEvent(eventId: String, metadata: Map<String, Any>)

    /**
     * Analytics event with properties.
     * @param eventName Event name
     * @param properties Event properties to track
     */
    fun onTrackEvent(eventName: String, properties: Map<String, Any>)

    /**
     * Navigate journey/paywall to the next step.
     * @param stepIndex Optional target step index (omit for sequential advance)
     */
    fun onJourneyNext(stepIndex: Int?)

    /**
     * Navigate journey/paywall to the previous step.
     * @param stepIndex Optional target step index (omit for sequential advance)
     */
    fun onJourneyPrevious(stepIndex: Int?)

    /**
     * Set selection state for components.
     * @param targetComponentId The target component's ID to select
     * @param selectionAction How to apply the selection
     */
    fun onSetSelected(targetComponentId: String, selectionAction: String?)

    /**
     * Open the platform's native subscription management flow. Default no-op.
     */
    fun onManageSubscription() { /* default no-op */ }

    /**
     * Request a refund for the named product. Default no-op.
     */
    fun onRequestRefund(productIdentifier: String?) { /* default no-op */ }

    /**
     * Request to upgrade an active subscription. Default no-op.
     */
    fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) { /* default no-op */ }

    /**
     * Request to downgrade an active subscription. Default no-op.
     */
    fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) { /* default no-op */ }

    /**
     * Initiate an OAuth flow. Default no-op.
     */
    fun onOAuth(provider: String, componentId: String) { /* default no-op */ }

    /**
     * Metadata-driven action dispatch. Default no-op so existing
     * `PaywallActionListener` implementations compile unchanged.
     *
     * @param paywallId Paywall surface id (may be null).
     * @param componentId The component that triggered the event.
     * @param actionType Dispatch key.
     * @param idempotencyKey Optional idempotency key.
     * @param metadata Resolved parameters.
     */
    fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>
    ) { /* default no-op */ }
}
