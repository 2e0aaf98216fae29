package io.selrator.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.survey.SurveyManager
import io.selrator.managers.ApiClient
import io.selrator.stubs.StoreStandIn
import io.selrator.survey.SurveyPresentationHandler
import io.selrator.webview.ImmediatePaywallHandler
import io.selrator.webview.WebViewPaywallActivity
import io.selrator.webview.WebViewPoolManager
import io.selrator.webview.WebViewSurveyActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Entry point of the SDK: configure it once, then present paywalls and surveys, make purchases
 * and follow the interface style.
 */
object SelraTor {
    private const val TAG = "SelraTor"

    /** The preload pool as SelraTor drives it. */
    interface WebViewPoolManagerInterface {
        fun initialize(context: Context, placements: List<PlacementConfig>, apiKey: String, onReady: () -> Unit)
        fun isPreloaded(paywallId: String): Boolean
        fun releaseAll()
    }

    /** A placement whose paywall the pool preloads at configure time. */
    data class PlacementConfig(
        val placementId: String,
        val paywallId: String,
        val preloadPriority: PreloadPriority,
        val isImmediate: Boolean = false
    )

    enum class PreloadPriority { IMMEDIATE, HIGH, LOW }

    @Volatile
    private var configured = false
    private var dependencyContainer: DependencyContainer? = null
    private var surveyManager: SurveyManager? = null
    private var cacheManager: CacheManager? = null
    private var delegate: SelraTorDelegate? = null
    private val modules: List<SelraTorModule> get() = listOf(WebViewPoolManager)
    private val poolManager: WebViewPoolManagerInterface get() = WebViewPoolManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The billing store; the stand-in answers unpaid. */
    internal var store: BillingStore = StoreStandIn()

    lateinit var trialEligibilityManager: TrialEligibilityManager

    /** The handler of the paywall being presented; the paywall screens report to it. */
    @Volatile
    var currentPresentationHandler: PaywallPresentationHandler? = null
        @JvmName("currentPresentationHandlerOrNull") get

    private val interfaceStyle = MutableStateFlow(InterfaceStyle.SYSTEM)
    val interfaceStyleFlow: StateFlow<InterfaceStyle> = interfaceStyle

    /**
     * Sets up the SDK: the API client, the survey, cache and trial eligibility managers, the
     * modules, and the preload pool with the given placements.
     */
    fun configure(
        context: Context,
        apiKey: String,
        config: SelraTorConfig = SelraTorConfig(),
        placements: List<PlacementConfig> = emptyList()
    ) {
        val appContext = context.applicationContext
        val apiClient = ApiClient(config.apiBaseUrl, apiKey)
        dependencyContainer = DependencyContainer(config, apiClient)
        surveyManager = SurveyManager(apiClient)
        cacheManager = CacheManager(appContext)
        trialEligibilityManager = TrialEligibilityManager()
        modules.forEach {
            it.configure(config)
            it.setNetworkClient(apiClient)
        }
        configured = true
        poolManager.initialize(appContext, placements, apiKey) {}
        Log.d(TAG, "Configured with ${placements.size} placements against ${config.apiBaseUrl}")
    }

    /** Undoes configure. */
    fun reset() {
        configured = false
        modules.forEach { it.reset() }
        dependencyContainer = null
        surveyManager = null
        cacheManager = null
        currentPresentationHandler = null
    }

    fun isConfigured(): Boolean = configured

    fun getDependencyContainer(): DependencyContainer? = dependencyContainer

    fun getSurveyManager(): SurveyManager =
        surveyManager ?: throw IllegalStateException("SelraTor is not configured")

    fun getCacheManager(): CacheManager? = cacheManager

    fun getInterfaceStyle(): InterfaceStyle = interfaceStyle.value

    fun setInterfaceStyle(style: InterfaceStyle) {
        interfaceStyle.value = style
    }

    fun getCurrentPresentationHandler(): PaywallPresentationHandler? = currentPresentationHandler

    fun clearCurrentPresentationHandler() {
        currentPresentationHandler = null
    }

    fun getDelegate(): SelraTorDelegate? = delegate

    fun setDelegate(delegate: SelraTorDelegate?) {
        this.delegate = delegate
    }

    /**
     * Fetches the paywall from the API, announces it to the preload pool, and shows it: in place
     * for an IMMEDIATE placement's paywall, else in WebViewPaywallActivity.
     */
    suspend fun presentPaywall(
        activity: Activity,
        paywallId: String,
        handler: PaywallPresentationHandler? = null
    ) {
        val container = dependencyContainer ?: throw IllegalStateException("SelraTor is not configured")
        currentPresentationHandler = handler
        val json = container.apiClient.fetchPaywall(paywallId)
            .onFailure { Log.e(TAG, "Failed to fetch paywall $paywallId", it) }
            .getOrNull()
        if (json != null) {
            val paywall = JSONObject(json)
            SelraTorEventBus.emit(
                "paywall_fetched",
                mapOf(
                    "identifier" to paywallId,
                    "strategy" to paywall.optString("preloadStrategy", null),
                    "delayMs" to paywall.opt("preloadDelayMs") as? Number
                )
            )
            if (ImmediatePaywallHandler.shouldShowImmediately(activity, paywallId)) {
                ImmediatePaywallHandler.presentImmediately(activity, paywallId, json) {
                    handler?.onDismiss?.invoke(paywallId)
                }
                return
            }
        }
        // Without JSON the launcher shows its toast and opens nothing.
        WebViewPaywallActivity.start(activity, PaywallConfiguration(rendererJson = json))
    }

    /**
     * Fetches the survey and shows it full screen; submitted answers go to the API and the handler.
     */
    suspend fun presentSurvey(
        activity: Activity,
        surveyId: String,
        handler: SurveyPresentationHandler? = null
    ) {
        val manager = getSurveyManager()
        val config = manager.fetchSurvey(surveyId)
        WebViewSurveyActivity.launch(
            activity,
            config,
            onSubmit = { answers ->
                scope.launch {
                    try {
                        manager.submitSurvey(surveyId, answers)
                    } catch (e: Exception) {
                        Log.w(TAG, "Survey submission failed for $surveyId: ${e.message}")
                    }
                }
                handler?.onSubmit?.invoke(answers)
            },
            onDismiss = { handler?.onDismiss?.invoke() },
            handler = handler,
            customerId = null,
            anonymousId = null,
            customVariables = null
        )
    }

    /** Buys the product through the store. */
    suspend fun purchase(activity: Activity, productId: String): PurchaseResult {
        if (!configured) return PurchaseResult.Failed(IllegalStateException("SelraTor is not configured"))
        return store.purchase(activity, productId)
    }

    /** The store's owned purchases. */
    suspend fun restorePurchases(): RestoreResult =
        store.queryPurchases().fold({ RestoreResult.Restored(it) }, { RestoreResult.Failed(it) })

    suspend fun upgradeSubscription(
        activity: Activity,
        newProductIdentifier: String,
        currentProductIdentifier: String
    ): PurchaseResult = changeSubscription("upgrade", activity, newProductIdentifier, currentProductIdentifier)

    suspend fun downgradeSubscription(
        activity: Activity,
        newProductIdentifier: String,
        currentProductIdentifier: String
    ): PurchaseResult = changeSubscription("downgrade", activity, newProductIdentifier, currentProductIdentifier)

    /** Asks the store for the change and tells the open paywall through the event bus. */
    private suspend fun changeSubscription(
        kind: String,
        activity: Activity,
        newProductId: String,
        currentProductId: String
    ): PurchaseResult {
        val result = store.changeSubscription(activity, newProductId, currentProductId)
        if (result is PurchaseResult.Purchased) {
            SelraTorEventBus.emit("${kind}_subscription_completed", mapOf("new_product_id" to newProductId))
        } else {
            val error = (result as? PurchaseResult.Failed)?.error?.message ?: result.javaClass.simpleName
            SelraTorEventBus.emit("${kind}_subscription_failed", mapOf("error" to error))
        }
        return result
    }

    /** Opens the store's subscription page for this app. */
    fun showManageSubscriptions(activity: Activity) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=${activity.packageName}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
