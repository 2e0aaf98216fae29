/*
 * Gives every PaywallMessageListener callback an empty body, so a listener overrides only the
 * events it handles and every other bridge event is ignored.
 */
package io.selrator.webview

/**
 * Being abstract, it cannot be instantiated directly even though no member is abstract; callers
 * subclass it, for example object : DefaultPaywallMessageListener() { override fun onClose() { ...
 * } }.
 */
abstract class DefaultPaywallMessageListener : PaywallMessageListener {
    override fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>) {}
    override fun onRestore() {}
    override fun onClose() {}
    override fun onOpenUrl(url: String) {}
    override fun onOpenTerms() {}
    override fun onOpenPrivacy() {}
    override fun onDeeplink(url: String) {}
    override fun onShowPaywall(paywallId: String) {}
    override fun onShowSurvey(surveyId: String) {}
    override fun onShare(title: String, text: String, url: String) {}
    override fun onCopyToClipboard(text: String) {}
    override fun onCustomEvent(eventId: String, metadata: Map<String, Any?>) {}
    override fun onTrack(eventName: String, properties: Map<String, Any>?) {}
    override fun onStateChanged(key: String, value: Any?, previousValue: Any?) {}
    override fun onJourneyNext(stepIndex: Int?) {}
    override fun onJourneyPrevious(stepIndex: Int?) {}
    override fun onSetSelected(targetComponentId: String, selectionAction: String?) {}
    override fun onReady(version: String, metadata: Map<String, Any?>) {}
    override fun onError(code: String, message: String, details: Map<String, Any?>?) {}
    override fun onOAuth(provider: String, componentId: String) {}
    /**
     * Overriding this is optional like the rest; by default the action and its idempotency key are
     * dropped.
     */
    override fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>
    ) {}
}
