/*
 * Implements the message listener contract by forwarding each callback to a wrapped
 * PaywallActionListener, adapting signatures where they differ. Purchase, custom-event and
 * execute-action metadata maps lose their null-valued entries before forwarding, and missing track
 * properties become an empty map. State-change, ready and error messages stop here without
 * reaching the action listener. Survey submission runs the message listener's default behaviour,
 * because the action listener has no hook for it. The only state held is the wrapped listener.
 */
package io.selrator.webview

import android.util.Log
import io.selrator.survey.SurveyAnswer

/**
 * Adapter that bridges PaywallActionListener to PaywallMessageListener.
 */
class PaywallActionListenerAdapter(
    private val actionListener: PaywallActionListener
) : PaywallMessageListener {

    /**
     * The product, package and offering identifiers are only logged as present or absent and are
     * not passed on, so the action listener receives just the metadata map.
     */
    override fun onPurchase(
        productIdentifier: String?,
        packageId: String?,
        offeringId: String?,
        metadata: Map<String, Any?>
    ) {
        // Logs the metadata keys and presence flags, never the identifier values themselves.
        Log.d(TAG, "[BD-PURCHASE-ADAPTER] received purchase request: " +
            "metadata keys=${metadata.keys}, " +
            "hasProductId=${productIdentifier != null}, " +
            "hasPackageId=${packageId != null}, " +
            "hasOfferingId=${offeringId != null}")
        // Entries whose value is null are removed before forwarding. For example, {"plan" to
        // "annual", "coupon" to null} arrives as {"plan" to "annual"}. The !! cannot fail because
        // filterValues has already dropped every null value.
        val nonNullMetadata = metadata.filterValues { it != null }.mapValues { it.value!! }
        actionListener.onPurchase(nonNullMetadata)
    }

    override fun onRestore() {
        actionListener.onRestore()
    }

    override fun onClose() {
        actionListener.onClose()
    }

    override fun onOpenUrl(url: String) {
        actionListener.onOpenUrl(url)
    }

    override fun onOpenTerms() {
        actionListener.onOpenTerms()
    }

    override fun onOpenPrivacy() {
        actionListener.onOpenPrivacy()
    }

    override fun onDeeplink(url: String) {
        actionListener.onDeeplink(url)
    }

    override fun onShowPaywall(paywallId: String) {
        actionListener.onShowPaywall(paywallId)
    }

    override fun onShowSurvey(surveyId: String) {
        actionListener.onShowSurvey(surveyId)
    }

    override fun onShare(title: String, text: String, url: String) {
        actionListener.onShare(title, text, url)
    }

    override fun onCopyToClipboard(text: String) {
        actionListener.onCopyToClipboard(text)
    }

    override fun onCustomEvent(eventId: String, metadata: Map<String, Any?>) {
        // Drops null values in the same way as for purchases, here through mapNotNull. This step
        // is needed for the types to line up, since the action listener's onCustomEvent takes a
        // Map<String, Any>.
        val nonNullMetadata = metadata.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        actionListener.onCustomEvent(eventId, nonNullMetadata)
    }

    override fun onTrack(eventName: String, properties: Map<String, Any>?) {
        // A missing properties map is passed on as an empty map, because onTrackEvent requires a
        // non-null map.
        actionListener.onTrackEvent(eventName, properties ?: emptyMap())
    }

    override fun onJourneyNext(stepIndex: Int?) {
        actionListener.onJourneyNext(stepIndex)
    }

    override fun onJourneyPrevious(stepIndex: Int?) {
        actionListener.onJourneyPrevious(stepIndex)
    }

    override fun onSetSelected(targetComponentId: String, selectionAction: String?) {
        actionListener.onSetSelected(targetComponentId, selectionAction)
    }

    override fun onSubmitSurvey(surveyId: String, answers: List<SurveyAnswer>) {
        // Runs PaywallMessageListener's own implementation, since PaywallActionListener has no
        // survey-submission method to forward to.
        super.onSubmitSurvey(surveyId, answers)
    }

    override fun onStateChanged(key: String, value: Any?, previousValue: Any?) {
        // State changes are not forwarded
    }

    override fun onReady(version: String, metadata: Map<String, Any?>) {
        // Ready message is ignored here
    }

    override fun onError(code: String, message: String, details: Map<String, Any?>?) {
        // Errors are not forwarded to actionListener
    }

    // Forward subscription and account messages to the public PaywallActionListener
    // hooks, which default to no-ops.
    override fun onManageSubscription() {
        actionListener.onManageSubscription()
    }

    override fun onRequestRefund(productIdentifier: String?) {
        actionListener.onRequestRefund(productIdentifier)
    }

    override fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {
        actionListener.onUpgradeSubscription(currentProductIdentifier, newProductIdentifier)
    }

    override fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {
        actionListener.onDowngradeSubscription(currentProductIdentifier, newProductIdentifier)
    }

    override fun onOAuth(provider: String, componentId: String) {
        actionListener.onOAuth(provider, componentId)
    }

    // Forward the metadata-driven EXECUTE_ACTION message with null values dropped.
    override fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>
    ) {
        // As in onPurchase, the !! only ever sees values that filterValues has already kept as
        // non-null.
        val nonNullMetadata = metadata.filterValues { it != null }.mapValues { it.value!! }
        actionListener.onExecuteAction(paywallId, componentId, actionType, idempotencyKey, nonNullMetadata)
    }

    companion object {
        /**
         * Tag shared by every log call in this class; the purchase log adds its own bracketed
         * prefix inside the message.
         */
        private const val TAG = "BD-PURCHASE"
    }
}
