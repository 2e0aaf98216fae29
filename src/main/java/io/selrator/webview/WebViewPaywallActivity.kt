/*
 * Shows a paywall by loading an HTML renderer into a WebView and injecting the raw paywall JSON as
 * a script, then routes messages from the page to the purchase, restore, OAuth and subscription
 * flows. A launcher in the companion stores the JSON behind a handoff key, and onCreate takes it
 * back, picks the theme, reads a few fields, builds the layout and WebView, and starts the load
 * with a timeout watchdog. When onPageFinished fires, it pushes safe-area insets, the config and
 * the theme in that order. Later pushes for rotation, late trial eligibility and theme changes
 * reuse the same injection path. The pageFinished flag is shared by the watchdog, the late
 * re-injection and the bridge message senders, which all stay silent until the page has loaded.
 */
package io.selrator.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import io.selrator.core.SelraTor
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.core.InterfaceStyle
import io.selrator.core.PostPurchaseActionExecutor
import io.selrator.core.device.ConfigurationResolver
import io.selrator.core.models.MobileDisplayConfig
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TrialEligibility
import io.selrator.core.oauth.AppleOAuthConfig
import io.selrator.core.oauth.FacebookOAuthConfig
import io.selrator.core.oauth.GoogleOAuthConfig
import io.selrator.core.oauth.GoogleSignInContract
import io.selrator.core.oauth.OAuthConfig
import io.selrator.core.oauth.OAuthManager
import io.selrator.core.oauth.OAuthProvider
import io.selrator.core.utils.MobileDisplayHelper

import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * WebView-based paywall Activity
 *
 * Zero Normalization Architecture:
 * - Launches Activity with embedded WebView
 * - Renders the raw paywall configuration JSON (rendererJson) via WebView
 * - JavaScript bridge connects WebView to SDK
 *
 * Uses WebViewPoolManager to reuse preloaded WebViews for instant display.
 */
class WebViewPaywallActivity : ComponentActivity(), PaywallActionListener {

    /**
     * Intent keys, the log tag and the watchdog limit shared by the launchers below and by
     * onCreate.
     */
    companion object {
        private const val TAG = "WebViewPaywallActivity"
        /**
         * Read only as a fallback in onCreate when no handoff payload is found; the launchers
         * below never write it and put only the handoff key.
         */
        private const val EXTRA_PAYWALL_CONFIG = "paywall_config"
        private const val EXTRA_ENABLE_LOGGING = "enable_logging"
        /**
         * Carries the key returned by WebViewPaywallStartHandoff.put, so the Intent holds a short
         * key instead of the whole paywall JSON; onCreate exchanges it for the payload with take.
         */
        private const val EXTRA_PAYWALL_HANDOFF_KEY = "paywall_handoff_key"

        // Maximum wait for the renderer to fire onPageFinished before the
        // Activity is dismissed.
        private const val PAGE_LOAD_TIMEOUT_MS = 30_000L

        /** The request code the Activity-based launchers start it with; its result comes back under it. */
        const val REQUEST_CODE = 0x5E1A

        /**
         * Launch the WebView paywall Activity
         *
         * Requires rendererJson (raw JSON string); without it the
         * paywall is not opened.
         */
        fun start(
            activity: Activity,
            configuration: PaywallConfiguration,
            enableLogging: Boolean = false
        ) {
            // Only rendererJson is accepted. A configuration without it gets a logged error and a
            // Toast, and no Activity is started.
            val configJson = configuration.rendererJson
            if (configJson != null) {
                if (enableLogging) {
                    Log.d(TAG, "Using preserved rendererJson (Zero Normalization)")
                }
                // Delegates to startWithJson, which also catches launch failures and turns them
                // into a Toast.
                startWithJson(activity, configJson, enableLogging)
            } else {
                Log.e(TAG, "[BD-ZERO] Cannot start WebView paywall: rendererJson is null. Gson fallback is prohibited — it corrupts product binding keys.")
                Toast.makeText(activity, "Failed to open paywall: missing renderer data", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Launch with raw JSON (for CLI preview or direct rendererJson)
         */
        fun startWithJson(
            activity: Activity,
            configJson: String,
            enableLogging: Boolean = false
        ) {
            // Any exception from the handoff store or from startActivity is caught here, so a
            // caller never sees a throw; the user gets a Toast with the exception message instead.
            try {
                if (enableLogging) {
                    Log.d(TAG, "startWithJson: ${configJson.length} chars")
                }

                // The JSON and the logging flag are stored together in one handoff payload.
                // onCreate retrieves both with take and falls back to the plain extras only if
                // nothing comes back.
                val intent = Intent(activity, WebViewPaywallActivity::class.java).apply {
                    putExtra(
                        EXTRA_PAYWALL_HANDOFF_KEY,
                        WebViewPaywallStartHandoff.put(
                            WebViewPaywallStartHandoff.Payload(
                                configJson = configJson,
                                enableLogging = enableLogging,
                            )
                        ),
                    )
                }
                // Runs in the calling Activity's task, so no flags are needed here, unlike the
                // Context-based launcher below. Started for a result, which the caller's
                // onActivityResult gets under REQUEST_CODE.
                activity.startActivityForResult(intent, REQUEST_CODE)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start WebViewPaywallActivity", e)
                Toast.makeText(activity, "Failed to open paywall: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Launch from any Context (not just Activity)
         *
         * Requires rendererJson (raw JSON string).
         */
        fun startWithContext(
            context: Context,
            configuration: PaywallConfiguration,
            enableLogging: Boolean = false
        ) {
            // Same rendererJson rule as start, but it is checked up front with an early return,
            // before any Intent is built.
            val configJson = configuration.rendererJson
            if (configJson == null) {
                Log.e(TAG, "[BD-ZERO] Cannot start WebView paywall: rendererJson is null. Gson fallback is prohibited — it corrupts product binding keys.")
                Toast.makeText(context, "Failed to open paywall: missing renderer data", Toast.LENGTH_LONG).show()
                return
            }

            try {
                if (enableLogging) {
                    Log.d(TAG, "startWithContext: ${configJson.length} chars, hasRendererJson=${configuration.rendererJson != null}")
                }

                // Builds the same handoff Intent as startWithJson; the only difference is the task
                // flag added below for contexts that are not Activities.
                val intent = Intent(context, WebViewPaywallActivity::class.java).apply {
                    putExtra(
                        EXTRA_PAYWALL_HANDOFF_KEY,
                        WebViewPaywallStartHandoff.put(
                            WebViewPaywallStartHandoff.Payload(
                                configJson = configJson,
                                enableLogging = enableLogging,
                            )
                        ),
                    )
                    // When launching from a non-Activity context (e.g. Application), must add NEW_TASK
                    if (context !is Activity) {
                        // Assigns the flag rather than combining it, so NEW_TASK is the only flag
                        // on this Intent.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }
                // Launch failures are caught below and reported with a Toast through the given
                // Context.
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start WebViewPaywallActivity", e)
                Toast.makeText(context, "Failed to open paywall: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Assigned in setupLayout, either from the preload pool or as a new instance. It is checked
     * with isInitialized wherever code can run after onCreate has left early.
     */
    internal lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * The unmodified JSON from the Intent. Every injection, legal-URL lookup and purchase fallback
     * parses this same string again instead of keeping a parsed object.
     */
    internal lateinit var paywallConfigJson: String
    private var mobileDisplay: MobileDisplayConfig? = null
    /**
     * Handles returned by SelraTorEventBus.subscribe in onCreate; onDestroy unsubscribes each one
     * and then empties the list.
     */
    private var subChangeSubscriptionIds: List<String> = emptyList()
    /**
     * Taken from the JSON's "id" and left null when that key is missing. A null id skips the
     * preload-pool lookup and makes the post-purchase dismiss callback report an empty string.
     */
    internal var paywallId: String? = null
    private var paywallName: String = "unknown"
    internal var enableLogging: Boolean = false
    /**
     * Set in setupWebView and null until then, so the ?. calls on it do nothing if setup failed
     * earlier.
     */
    private var bridge: PaywallWebViewBridge? = null

    // Track current device category for orientation change detection
    private var currentCategory: String = "phone_portrait"

    // Trial-eligibility lookup started in onCreate.
    // injectFullRawConfig merges the result once it has completed.
    @Volatile
    private var trialEligibilityDeferred: Deferred<Map<String, TrialEligibility>?>? = null

    // Watchdog that dismisses the Activity if the renderer
    // hasn't fired `onPageFinished` within PAGE_LOAD_TIMEOUT_MS.
    private val loadTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Set false when a load starts and true in onPageFinished. The watchdog, the late
     * trial-eligibility re-injection and the theme and locale senders all read it to decide
     * whether the page can take messages yet.
     */
    private var pageFinished: Boolean = false
    /**
     * Runs on the main looper PAGE_LOAD_TIMEOUT_MS after loadPaywallRenderer arms it. If the page
     * has finished it does nothing; otherwise it hides the spinner, shows a Toast and finishes.
     * onPageFinished, onReceivedError, the stale-asset path and onDestroy all remove it.
     */
    private val loadTimeoutRunnable = Runnable {
        if (pageFinished) return@Runnable
        Log.e(TAG, "[BD-LOAD-TIMEOUT] Renderer did not finish loading within ${PAGE_LOAD_TIMEOUT_MS}ms — dismissing")
        // progressBar is a lateinit set in setupLayout, so this guard avoids touching it if the
        // layout was never built.
        if (::progressBar.isInitialized) {
            progressBar.visibility = View.GONE
        }
        Toast.makeText(
            this,
            "Failed to load paywall (timeout)",
            Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    // Google Sign-In launcher
    private val googleSignInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(GoogleSignInContract()) { intent ->
            if (::oauthManager.isInitialized) {
                // The launcher is registered while the Activity is being constructed, before
                // onCreate creates oauthManager. The isInitialized check drops a result that
                // arrives while no manager exists.
                oauthManager.handleGoogleSignInResult(intent)
            }
        }

    /**
     * Created in onCreate before the provider block of the JSON is parsed; onOAuth uses it without
     * a check.
     */
    private lateinit var oauthManager: OAuthManager

    /**
     * The steps run in a fixed order: take the handoff, set the theme, call super.onCreate,
     * configure OAuth, start the trial lookup, subscribe to events, read the JSON fields, build
     * the layout and WebView, set up back handling, and finally load the renderer. Each later step
     * relies on fields set by the earlier ones.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read the config JSON before super.onCreate so the display style
        // can select the theme before it is applied.
        val handoffKey = intent.getStringExtra(EXTRA_PAYWALL_HANDOFF_KEY)
        // take exchanges the key for the stored payload. A missing key or an empty result leaves
        // handoffPayload null, so both the JSON and the logging flag come from the plain extras.
        val handoffPayload = handoffKey?.let { WebViewPaywallStartHandoff.take(it) }
        val configJson = handoffPayload?.configJson ?: intent.getStringExtra(EXTRA_PAYWALL_CONFIG)

        // Translucent or opaque theme depending on the display style.
        // Must happen before super.onCreate().
        val displayStyle = MobileDisplayHelper.extractDisplayStyle(configJson)
        // A null configJson is still passed to extractDisplayStyle here, because a theme has to be
        // chosen whatever happens; the null check only comes after super.onCreate.
        if (MobileDisplayHelper.needsTranslucentTheme(displayStyle)) {
            setTheme(R.style.SelraTor_Translucent)
        } else {
            setTheme(R.style.SelraTor_Opaque)
        }

        super.onCreate(savedInstanceState)

        try {
            // Finishing here leaves webView and progressBar uninitialized, which is why onDestroy
            // and the watchdog check isInitialized.
            if (configJson == null) {
                Log.e(TAG, "No paywall config provided in intent")
                finish()
                return
            }

            // Get logging preference
            enableLogging = handoffPayload?.enableLogging ?: intent.getBooleanExtra(EXTRA_ENABLE_LOGGING, false)

            if (enableLogging) {
                Log.d(TAG, "=== WebViewPaywallActivity ===")
                Log.d(TAG, "  Config JSON length: ${configJson.length}")
            }

            // Must be set before any injection, event handler or legal-URL lookup runs, because
            // all of them read this lateinit and would throw if it were unset.
            paywallConfigJson = configJson

            // Initialize OAuth manager + parse oauthProviders from paywall JSON
            oauthManager = OAuthManager(this)
            // A malformed JSON or a bad provider block is only logged. The Activity continues, and
            // oauthManager stays unconfigured.
            try {
                val configDict = JSONObject(configJson)
                val oauthProviders = configDict.optJSONObject("oauthProviders")
                if (oauthProviders != null) {
                    // snake_case key first, camelCase key as fallback
                    fun JSONObject.firstNonEmpty(snake: String, camel: String): String? =
                        optString(snake, null)?.takeIf { it.isNotEmpty() }
                            ?: optString(camel, null)?.takeIf { it.isNotEmpty() }

                    val googleJson = oauthProviders.optJSONObject("google")
                    val facebookJson = oauthProviders.optJSONObject("facebook")
                    val appleJson = oauthProviders.optJSONObject("apple")
                    // A provider absent from oauthProviders is passed as null, so only the
                    // providers present in the JSON get configured.
                    oauthManager.configure(
                        OAuthConfig(
                            google = googleJson?.let {
                                // Each id goes through firstNonEmpty. For example,
                                // {"web_client_id":"","webClientId":"abc"} gives "abc", and a
                                // value that is empty or missing under both keys gives null.
                                GoogleOAuthConfig(
                                    webClientId = it.firstNonEmpty("web_client_id", "webClientId"),
                                    androidClientId = it.firstNonEmpty("android_client_id", "androidClientId"),
                                    iosClientId = it.firstNonEmpty("ios_client_id", "iosClientId")
                                )
                            },
                            facebook = facebookJson?.let {
                                FacebookOAuthConfig(
                                    appId = it.firstNonEmpty("app_id", "appId"),
                                    clientToken = it.firstNonEmpty("client_token", "clientToken")
                                )
                            },
                            apple = appleJson?.let {
                                AppleOAuthConfig(
                                    serviceId = it.firstNonEmpty("service_id", "serviceId"),
                                    redirectUri = it.firstNonEmpty("redirect_uri", "redirectUri")
                                )
                            }
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse OAuth config from paywall JSON", e)
            }

            // Extract top-level productIds from raw paywall JSON
            // and start the eligibility query before WebView init.
            try {
                // The lookup runs on Dispatchers.IO inside lifecycleScope, so it is cancelled with
                // the Activity. With no product ids no lookup is started, and the deferred stays
                // null.
                val productIds = extractProductIdsFromPaywallConfig(configJson)
                if (productIds.isNotEmpty()) {
                    trialEligibilityDeferred = lifecycleScope.async(Dispatchers.IO) {
                        TrialEligibilityFetch(productIds, this@WebViewPaywallActivity).fetch()
                    }
                    // When the result lands after the page has loaded, re-inject
                    // with merged eligibility.
                    lifecycleScope.launch {
                        // await suspends without blocking the main thread. If the result arrives
                        // while the page is still loading, nothing is done here, because the first
                        // injection from onPageFinished reads the completed deferred itself.
                        // Between the two paths, the eligibility reaches the page whichever one
                        // finishes first.
                        val resolved = trialEligibilityDeferred?.await()
                        if (resolved != null && pageFinished) {
                            // Re-injects the whole config under the source tag
                            // "trial-eligibility-resolved", so the renderer receives the paywall
                            // data a second time.
                            runOnUiThread { injectFullRawConfig("trial-eligibility-resolved") }
                        }
                    }
                }
            } catch (e: Exception) {
                // extractProductIdsFromPaywallConfig already returns an empty list on parse
                // errors, so this catch only sees failures from starting the coroutines.
                if (enableLogging) Log.w(TAG, "Product-id extraction failed: ${e.message}")
            }

            // Subscribe to subscription-change lifecycle events. On success
            // run the paywall's post-purchase actions and show a Toast; on failure show
            // an error Toast. The subscription IDs are kept so onDestroy can unsubscribe.
            val onSubChange: (SelraTorEventBus.Event) -> Unit = { evt ->
                runOnUiThread {
                    // A missing or non-string new_product_id becomes an empty string, which then
                    // appears as is in the upgrade message.
                    val newProductId = evt.properties["new_product_id"] as? String ?: ""
                    if (enableLogging) {
                        Log.i(TAG, "[BD-SUBMGT] ${evt.type} → firing PostPurchaseActionExecutor + Toast (newProductId='$newProductId')")
                    }
                    // Every type other than the upgrade event gets the scheduled-downgrade text.
                    // With the subscriptions below, that means only the downgrade completion.
                    val msg = when (evt.type) {
                        "upgrade_subscription_completed" -> "Subscription upgraded to $newProductId"
                        else -> "Downgrade scheduled — applies at next renewal"
                    }
                    // The Toast comes first. The post-purchase actions below then get the raw
                    // paywall JSON, this WebView and a dismiss callback that reports paywallId, or
                    // an empty string, to the current presentation handler.
                    Toast.makeText(this@WebViewPaywallActivity, msg, Toast.LENGTH_SHORT).show()

                    // Run the paywall's configured post-purchase actions.
                    PostPurchaseActionExecutor.execute(
                        configJson = paywallConfigJson,
                        context = this@WebViewPaywallActivity,
                        webView = webView,
                        onDismiss = {
                            SelraTor.currentPresentationHandler?.onDismiss?.invoke(paywallId ?: "")
                        },
                        scope = lifecycleScope
                    )
                }
            }
            // Failure events only show a Toast. An empty or non-string error leaves just the base
            // text: "Subscription change failed" versus, for example, "Subscription change failed:
            // timeout".
            val onSubChangeFailed: (SelraTorEventBus.Event) -> Unit = { evt ->
                runOnUiThread {
                    val err = (evt.properties["error"] as? String) ?: ""
                    Toast.makeText(
                        this@WebViewPaywallActivity,
                        "Subscription change failed${if (err.isNotEmpty()) ": $err" else ""}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // One handler serves both completion events and another serves both failure events.
            // The four ids are kept so that onDestroy removes exactly these subscriptions.
            subChangeSubscriptionIds = listOf(
                SelraTorEventBus.subscribe("upgrade_subscription_completed", onSubChange),
                SelraTorEventBus.subscribe("downgrade_subscription_completed", onSubChange),
                SelraTorEventBus.subscribe("upgrade_subscription_failed", onSubChangeFailed),
                SelraTorEventBus.subscribe("downgrade_subscription_failed", onSubChangeFailed)
            )

            // Parse minimal info for logging (no full deserialization to preserve raw JSON)
            val configObj = JSONObject(configJson)
            // If the JSON does not parse, the JSONObject call above throws into the outer catch,
            // which shows a Toast and finishes; onDestroy still unsubscribes the handlers
            // registered above.
            paywallName = configObj.optString("name", "unknown")
            paywallId = configObj.optString("id", null)
            // Used only in the log lines below.
            val componentCount = configObj.optJSONArray("components")?.length() ?: 0

            // Parse mobileDisplay for structural UI configuration (NOT styling)
            mobileDisplay = MobileDisplayHelper.parseFromJson(configObj.optJSONObject("mobileDisplay"))

            if (enableLogging) {
                Log.d(TAG, "  Paywall: $paywallName")
                Log.d(TAG, "  Components: $componentCount")
                Log.d(TAG, "  [BD-ZERO] No Gson deserialization — raw JSON passed to WebView")
            }

            // Apply the configured display style
            MobileDisplayHelper.applyDisplayStyle(this, mobileDisplay, enableLogging)

            // Setup layout and WebView
            setupLayout()
            // setupLayout has to come first because it assigns webView and progressBar, which
            // setupWebView configures. The renderer load comes after both, so the clients and the
            // bridge are attached before the first page load.
            setupWebView()

            // Set up display-style-aware back press handling
            MobileDisplayHelper.setupBackPressHandler(this, mobileDisplay, enableLogging) {
                // Back first walks the WebView history. It closes through onClose, with
                // RESULT_CANCELED, only when there is nothing left to go back to.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    onClose()
                }
            }

            // Load paywall renderer
            loadPaywallRenderer()

            // Push a theme_update bridge message whenever the interface style changes.
            lifecycleScope.launch {
                // Collection runs in lifecycleScope, so it ends when the Activity is destroyed.
                SelraTor.interfaceStyleFlow.collect(
                    ThemeUpdateCollector(this@WebViewPaywallActivity)
                )
            }

            // Prefetch survey configs referenced by this paywall's
            // show_survey actions.
            prefetchSurveyConfigs(configObj)

            // Log if game controller support is enabled
            if (enableLogging && mobileDisplay?.gameControllerEnabled == true) {
                // Logging only; the controller keys themselves are handled in dispatchKeyEvent.
                Log.d(TAG, "🎮 Game controller support enabled")
            }

        } catch (e: Exception) {
            // Any failure during setup ends the Activity after a Toast. onDestroy then skips
            // destroying a WebView that may never have been created.
            Log.e(TAG, "Failed to initialize WebViewPaywallActivity", e)
            Toast.makeText(this, "Failed to load paywall: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Builds the view tree: a root, an optional scrim, the content container with the WebView
     * inside, and a centered spinner on the root. It then turns on edge-to-edge drawing and keeps
     * the CSS safe-area variables in step with the window insets.
     */
    private fun setupLayout() {
        // Get screen metrics for dynamic width calculation
        val density = resources.displayMetrics.density
        // Raw pixels of the current display, used for the height percentage below; the width
        // percentage reads widthPixels separately.
        val screenHeight = resources.displayMetrics.heightPixels

        // Get layout params from mobileDisplay config
        val contentParams = MobileDisplayHelper.getContentLayoutParams(mobileDisplay)

        // Root layout with FrameLayout (no shadow by default - let paywall control it)
        val rootLayout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Transparent so the paywall controls the visible background.
            setBackgroundColor(Color.TRANSPARENT)
        }

        // Background scrim behind the content container
        // (Only shown for modals with showScrim=true in displayStyle config)
        if (contentParams.showScrim) {
            // The scrim is added before the content container, so it sits under it, and only taps
            // outside the content reach its click listener.
            val backgroundScrim = View(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.argb(128, 0, 0, 0)) // 50% black overlay
                // A dismissable scrim calls finish directly, which bypasses onClose and its
                // setResult call.
                if (contentParams.scrimDismissable) {
                    setOnClickListener { finish() }
                }
            }
            rootLayout.addView(backgroundScrim)
        }

        // Content container with rounded corners support
        // Use ViewOutlineProvider.BACKGROUND which supports GradientDrawable corner radius
        val contentContainer = FrameLayout(this).apply {
            // Apply rounded corners if specified
            if (contentParams.cornerRadiusDp > 0) {
                // Converts dp to pixels. For example, cornerRadiusDp 16 at density 2.75 gives a
                // radius of 44 px.
                val radiusPx = contentParams.cornerRadiusDp * density
                // For sheet style (gravity BOTTOM), only round top corners
                // For centered modals, round all corners
                val cornerRadii = if (contentParams.gravity == Gravity.BOTTOM) {
                    // GradientDrawable takes an x,y radius pair for each corner in the order
                    // top-left, top-right, bottom-right, bottom-left, so this array rounds only
                    // the top two corners of a bottom sheet.
                    floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, 0f, 0f, 0f, 0f)
                } else {
                    floatArrayOf(radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx)
                }
                background = GradientDrawable().apply {
                    // The outline and the clipping follow this filled shape, so children such as
                    // the WebView are cut to the rounded corners by clipToOutline.
                    setColor(Color.WHITE)
                    this.cornerRadii = cornerRadii
                }
                clipToOutline = true
                // BACKGROUND outline provider clips children to the background shape (respects rounded corners)
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
        }

        // Calculate width based on percentage or pixels from displayStyle config
        val screenWidth = resources.displayMetrics.widthPixels
        // A maxWidthPercent takes priority over width: 0.9 of a 1080 px screen gives 972 px.
        // Otherwise MATCH_PARENT and WRAP_CONTENT, which are negative sentinel values, pass
        // through unscaled, and any other width is treated as dp, so 360 at density 3 gives 1080
        // px.
        val effectiveWidth = contentParams.maxWidthPercent?.let { (screenWidth * it).toInt() }
            ?: if (contentParams.width == ViewGroup.LayoutParams.MATCH_PARENT ||
                contentParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                contentParams.width
            } else {
                (contentParams.width * density).toInt()
            }

        // Calculate height based on percentage or pixels
        val effectiveHeight = if (contentParams.maxHeightPercent < 1f) {
            (screenHeight * contentParams.maxHeightPercent).toInt()
        } else if (contentParams.height == ViewGroup.LayoutParams.MATCH_PARENT ||
                   contentParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // A maxHeightPercent below 1 takes priority, so 0.75 of a 2400 px screen gives 1800
            // px. A value of 1 or more falls through to the same sentinel and dp rules as the
            // width.
            contentParams.height
        } else {
            (contentParams.height * density).toInt()
        }

        val contentLayoutParams = FrameLayout.LayoutParams(
            effectiveWidth,
            effectiveHeight
        ).apply {
            // Gravity comes from the display style; BOTTOM is also what selected the top-only
            // corner radii above.
            gravity = contentParams.gravity
            // Apply horizontal margin for modals
            val marginPx = (contentParams.marginHorizontalDp * density).toInt()
            // Horizontal margins only. For example, 16 dp at density 2.5 puts 40 px on each side,
            // and the top and bottom margins stay 0.
            setMargins(marginPx, 0, marginPx, 0)
        }
        contentContainer.layoutParams = contentLayoutParams

        // Reuse a preloaded WebView from the pool manager when available
        val currentPaywallId = paywallId
        // The pool is asked only when the JSON has an id and that id is reported as preloaded; in
        // every other case a new WebView is created below.
        val preloadedWebView = if (currentPaywallId != null && WebViewPoolManager.isPreloaded(currentPaywallId)) {
            WebViewPoolManager.getWebView(this, currentPaywallId)
        } else null

        // Preloaded WebView or a new one
        webView = preloadedWebView ?: WebView(this)
        val webViewParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // A pooled WebView gets its layout params replaced here before it is added to the
        // container.
        webView.layoutParams = webViewParams
        // Transparent so the content container background shows through
        webView.setBackgroundColor(Color.TRANSPARENT)

        // Add WebView to the content container, then the container to root
        contentContainer.addView(webView)
        rootLayout.addView(contentContainer)

        // Use preloaded WebView status for logging
        if (preloadedWebView != null && enableLogging) {
            Log.d(TAG, "⚡ Using preloaded WebView for instant display")
        }

        // Loading progress indicator (hidden if preloaded)
        progressBar = ProgressBar(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // Hide if we have a preloaded page
            visibility = if (preloadedWebView != null) {
                // A preloaded WebView starts with the spinner hidden. Otherwise the spinner stays
                // until onProgressChanged reports 100, onReceivedError fires, or the watchdog
                // hides it.
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        rootLayout.addView(progressBar)

        // The content view is set before the window flags below and before the insets listener is
        // attached to the root.
        setContentView(rootLayout)

        // Edge-to-edge: WebView extends behind status bar and nav bar.
        // Transparent system bars let paywall background color show through.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        // The navigation bar color is set only from O_MR1 up, while the status bar color is set on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            @Suppress("DEPRECATION")
            window.navigationBarColor = Color.TRANSPARENT
        }

        // Dynamic inset listener: re-inject safe area CSS vars when insets change
        // (e.g., landscape rotation).
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Insets arrive in pixels; they are divided by density and truncated. For example, 84
            // px at density 2.625 gives 32, which is then written to CSS with a px unit.
            val top = (systemBars.top / density).toInt()
            val bottom = (systemBars.bottom / density).toInt()
            val left = (systemBars.left / density).toInt()
            val right = (systemBars.right / density).toInt()

            if (enableLogging) {
                Log.d(TAG, "[BD-SAFE-AREA] WindowInsets: top=${top}dp bottom=${bottom}dp left=${left}dp right=${right}dp")
            }

            // Inset callbacks can arrive before the page exists. In that case the script returns
            // early, and the injection from onPageFinished sets the values later.
            if (::webView.isInitialized) {
                val js = """
                    (function() {
                        try {
                            if (!document.documentElement) return;
                            document.documentElement.style.setProperty('--bd-safe-area-top', '${top}px');
                            document.documentElement.style.setProperty('--bd-safe-area-bottom', '${bottom}px');
                            document.documentElement.style.setProperty('--bd-safe-area-left', '${left}px');
                            document.documentElement.style.setProperty('--bd-safe-area-right', '${right}px');
                            console.log('[Android-INSETS] Runtime insets: top=${top}dp bottom=${bottom}dp left=${left}dp right=${right}dp');
                        } catch(e) {}
                    })();
                """.trimIndent()
                webView.evaluateJavascript(js, null)
            }

            // The insets are returned unconsumed, so the child views still receive them.
            insets
        }
    }

    /**
     * Attaches the settings, the bridge and both clients to the WebView assigned in setupLayout.
     * It must run before loadPaywallRenderer so that onPageFinished, error handling and console
     * routing are in place for the first load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Enable WebView debugging when enableLogging is true
        // Connect via chrome://inspect on desktop Chrome to view JavaScript console logs
        if (enableLogging) {
            // This is a process-wide switch that covers every WebView, not just this one, and
            // nothing here turns it back off.
            WebView.setWebContentsDebuggingEnabled(true)
            Log.d(TAG, "WebView debugging enabled - connect via chrome://inspect")
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            // The cached renderer is loaded from a file: URL in loadPaywallRenderer, which needs
            // file access in the WebView.
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Pages are not allowed to mix plain-http subresources into an https page.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        // Configure scroll settings based on mobileDisplay config
        MobileDisplayHelper.applyScrollSettings(webView, mobileDisplay)

        // Setup bridge for JavaScript communication
        // SurveyManager may be null if not initialized.
        val surveyMgr = try { SelraTor.getSurveyManager() } catch (_: Exception) { null }
        // The bridge gets this Activity as its PaywallActionListener, so messages from the page
        // arrive in the on* overrides below. A survey manager that cannot be obtained is passed as
        // null.
        bridge = PaywallWebViewBridge.setup(
            webView = webView,
            context = this,
            listener = this,
            surveyManager = surveyMgr
        )

        // Setup WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The flag is set and the watchdog removed before anything is injected. That way
                // the timeout can no longer fire, and the pageFinished guard in sendThemeUpdate
                // lets the theme message through. Injection then runs in the order insets, config,
                // theme.
                pageFinished = true
                loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
                // This callback runs for every page load in the WebView, so each later navigation
                // repeats all three injections.
                bridge?.onPageFinished(url)
                if (enableLogging) {
                    Log.d(TAG, "Page loaded: $url")
                }

                // Inject safe area CSS properties
                injectSafeAreaInsets()

                // Inject paywall configuration
                injectPaywallData()

                // Sync the renderer theme with the current interface style.
                sendThemeUpdate(effectiveIsDark())
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Only the watchdog and the spinner are handled here, and the Activity stays open.
                // pageFinished stays false, so theme and locale messages keep being dropped.
                loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
                Log.e(TAG, "WebView error: $errorCode - $description")
                progressBar.visibility = View.GONE
            }
        }

        // Setup WebChromeClient for console messages, progress, and fullscreen
        webView.webChromeClient = object : WebChromeClient() {
            // Hold the view and the callback of the element currently shown fullscreen; both are
            // null when nothing is fullscreen.
            private var fullscreenView: View? = null
            private var fullscreenCallback: CustomViewCallback? = null

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Only one fullscreen view is allowed at a time; a second request is answered by
                // hiding it immediately.
                if (fullscreenView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                fullscreenView = view
                fullscreenCallback = callback
                val decorView = window.decorView as ViewGroup
                // The fullscreen view goes on the window's decor view, above the whole layout, and
                // the WebView is hidden until onHideCustomView restores it.
                decorView.addView(view, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                webView.visibility = View.GONE
                // Enter immersive mode for fullscreen video
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
                if (enableLogging) Log.d(TAG, "[BD-VIDEO] Entered fullscreen")
            }

            override fun onHideCustomView() {
                // The stored callback is told the view is hidden before both references are
                // cleared, so a later onShowCustomView is accepted again.
                fullscreenView?.let { view ->
                    val decorView = window.decorView as ViewGroup
                    decorView.removeView(view)
                }
                fullscreenCallback?.onCustomViewHidden()
                fullscreenView = null
                fullscreenCallback = null
                webView.visibility = View.VISIBLE
                // Exit immersive mode
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                if (enableLogging) Log.d(TAG, "[BD-VIDEO] Exited fullscreen")
            }

            // Page console output is mirrored to Logcat. ERROR and WARNING keep their level, and
            // everything else is logged as debug.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val msg = "[WebView-Console] ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
                when (consoleMessage.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> Log.e(TAG, msg)
                    ConsoleMessage.MessageLevel.WARNING -> Log.w(TAG, msg)
                    else -> Log.d(TAG, msg)
                }
                // Returning true marks the message as handled, so the WebView does not log it
                // itself as well.
                return true
            }
        }

        // Enable hardware acceleration
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // Disable the long-click context menu.
        webView.isLongClickable = false
        // The listener consumes every long click, so no text selection or context menu starts.
        webView.setOnLongClickListener { true }

        if (enableLogging) {
            Log.d(TAG, "WebView configured with JavaScript bridge")
        }
    }

    /**
     * Handle orientation changes by re-injecting paywall data with the new device category.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Called only for the configuration changes this Activity handles itself. The new device
        // category is compared with the one recorded at the last injection, for example
        // "phone_portrait", and the full config is re-injected only when it differs. The theme
        // message is sent on every change.
        super.onConfigurationChanged(newConfig)

        val newCategory = ConfigurationResolver.detectDeviceCategory(resources).value
        if (enableLogging) {
            Log.d(TAG, "[BD-ORIENT] Configuration changed: $currentCategory -> $newCategory")
        }

        // currentCategory is updated before injecting, so a later change back to this same
        // category does not inject again.
        if (newCategory != currentCategory) {
            currentCategory = newCategory
            // Re-inject paywall data with new orientation/device category
            injectFullRawConfig("orientation")
        }

        // Keep the renderer theme in sync with system dark mode changes.
        sendThemeUpdate(effectiveIsDark())
    }

    /**
     * Chooses the renderer source. A cached file is used if it passes RendererValidator; otherwise
     * the bundled asset is used, which is validated first and ends the Activity when it is stale.
     */
    private fun loadPaywallRenderer() {
        Log.d(TAG, "[BD-ZERO] Loading PaywallRenderer...")
        // Each load resets the flag and re-arms the watchdog. Removing the runnable before posting
        // it keeps only one timeout pending.
        pageFinished = false
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
        loadTimeoutHandler.postDelayed(loadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)

        // Check for cached renderer first
        val cacheManager = SelraTor.getCacheManager()
        // A null cache manager and a missing cached file both lead straight to the bundled asset.
        val cachedRenderer = cacheManager?.getCachedRenderer()

        if (cachedRenderer != null) {
            Log.d(TAG, "[BD-CACHE] Found cached renderer: ${cachedRenderer.absolutePath} (${cachedRenderer.length()} bytes)")

            // Validate cached renderer before using
            try {
                val cachedContent = cachedRenderer.readText()
                // The whole cached file is read into memory just for validation. Either a read
                // error or a failed check falls through to the bundled path.
                val isValid = RendererValidator.isUnifiedRenderer(cachedContent)
                if (isValid) {
                    Log.d(TAG, "[BD-CACHE] rendererSource=CACHED — loading via loadUrl")
                    // Returns right after starting the load, so in this case the bundled asset is
                    // neither validated nor loaded.
                    webView.loadUrl("file://${cachedRenderer.absolutePath}")
                    return
                }
                Log.w(TAG, "[BD-CACHE] Cached renderer failed validation, falling back to bundled")
            } catch (e: Exception) {
                Log.w(TAG, "[BD-CACHE] Failed to read cached renderer: ${e.message}")
            }
        }

        // Validate the bundled asset
        try {
            val inputStream = assets.open("paywall-renderer.html")
            // The asset is read only so it can be validated; the WebView loads it again by URL in
            // loadBundledAsset.
            val htmlContent = inputStream.bufferedReader().use { it.readText() }

            // Validate the asset content
            val isValid = RendererValidator.isUnifiedRenderer(htmlContent)
            val buildMarker = RendererValidator.extractBuildMarker(htmlContent)
            Log.d(TAG, "[BD-ASSET] Validation: valid=$isValid, " +
                "buildMarker=${buildMarker ?: "MISSING"}, " +
                "size=${htmlContent.length}")

            // Only a failed signature check ends the Activity. An exception while reading or
            // validating goes to the catch below, and the asset is still loaded.
            if (!isValid) {
                Log.e(TAG, "╔══════════════════════════════════════════════════════════════╗")
                Log.e(TAG, "║  STALE RENDERER ASSET DETECTED                              ║")
                Log.e(TAG, "║                                                              ║")
                Log.e(TAG, "║  The bundled paywall-renderer.html is missing required        ║")
                Log.e(TAG, "║  unified renderer signatures (packagesCount, resolveConfig).  ║")
                Log.e(TAG, "║                                                              ║")
                Log.e(TAG, "║  FIX: Run the following commands and rebuild:                 ║")
                Log.e(TAG, "║    cd packages/paywall-renderer                               ║")
                Log.e(TAG, "║    npm run build:sdk                                          ║")
                Log.e(TAG, "║    npm run sync:android                                       ║")
                Log.e(TAG, "╚══════════════════════════════════════════════════════════════╝")
                // Cancel the watchdog before bailing — we're not actually
                // loading anything, so there's no renderer to time out.
                loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
                Toast.makeText(this, "Paywall unavailable (renderer asset is stale)", Toast.LENGTH_LONG).show()
                finish()
                return
            }
        } catch (e: Exception) {
            // A validation error does not stop the load; it continues with the bundled asset.
            Log.w(TAG, "[BD-ASSET] Could not validate asset: ${e.message}")
        }

        // Fall back to bundled asset
        loadBundledAsset()
    }

    /**
     * Load unified renderer from bundled assets via loadUrl().
     */
    private fun loadBundledAsset() {
        // Loads the asset by its android_asset URL. loadUrl does not throw for a missing asset, so
        // the asset is opened first; the embedded fallback page is used when either call throws.
        try {
            val rendererAsset = "paywall-renderer.html"
            assets.open(rendererAsset).close()

            Log.e(TAG, "[BD-ASSET] rendererSource=BUNDLED — loading via loadUrl (no string encoding)")
            webView.loadUrl("file:///android_asset/$rendererAsset")
        } catch (e: Exception) {
            Log.w(TAG, "[BD-ZERO] Asset not found, loading embedded fallback HTML")
            // Fallback: Load a minimal HTML with recursive paywall renderer
            loadFallbackHtml()
        }
    }

    /**
     * The embedded page defines window.loadPaywallData, which is the first hook
     * injectFullRawConfig calls. It renders text, button, image, stack and spacer components,
     * recursing into children. Buttons post version-1 envelopes of type purchase, restore or close
     * to window.AndroidBridge, and an unknown action is sent as purchase. {{name}} placeholders
     * are filled from config.variables, so "Save {{pct}}" with pct "20%" becomes "Save 20%"; a
     * missing or falsy value leaves the placeholder in place.
     */
    private fun loadFallbackHtml() {
        // Embedded fallback - uses traditional recursive renderer
        // This is used when paywall-renderer.html is not available in assets
        val html = """
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
    <style>
        * { box-sizing: border-box; margin: 0; padding: 0; }
        body { 
            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
            min-height: 100vh;
            background: transparent;
        }
        #root { width: 100%; min-height: 100vh; }
        .paywall-container { padding: 16px; }
        .component { margin-bottom: 8px; }
        .stack { display: flex; flex-direction: column; }
        .stack.horizontal { flex-direction: row; }
        .text { color: #1f2937; }
        .button {
            width: 100%;
            padding: 16px 24px;
            border: none;
            border-radius: 12px;
            background: #3b82f6;
            color: white;
            font-size: 16px;
            font-weight: 600;
            cursor: pointer;
        }
        .button:active { transform: scale(0.98); opacity: 0.9; }
        .image { max-width: 100%; height: auto; object-fit: cover; }
        .spacer { flex: 1; }
    </style>
</head>
<body>
    <div id="root">
        <div id="loading" style="display: flex; align-items: center; justify-content: center; height: 100vh;">
            <div style="text-align: center;">
                <div style="width: 32px; height: 32px; border: 3px solid #e5e7eb; border-top-color: #3b82f6; border-radius: 50%; animation: spin 1s linear infinite; margin: 0 auto 16px;"></div>
                <p style="color: #6b7280;">Loading paywall...</p>
            </div>
        </div>
    </div>
    <style>@keyframes spin { to { transform: rotate(360deg); } }</style>
    <script>
        // Bridge API
        window.loadPaywallData = function(config) {
            console.log('[WebView] Received paywall config:', config.name || 'Unknown');
            document.getElementById('loading').style.display = 'none';
            renderPaywall(config);
        };
        
        // Simple recursive renderer
        function renderPaywall(config) {
            var container = document.getElementById('root');
            container.innerHTML = '';
            
            var paywallDiv = document.createElement('div');
            paywallDiv.className = 'paywall-container';
            
            if (config.components) {
                config.components.forEach(function(comp) {
                    paywallDiv.appendChild(renderComponent(comp, config.variables || {}));
                });
            }
            
            container.appendChild(paywallDiv);
        }
        
        function renderComponent(comp, variables) {
            var el;
            var props = comp.properties || {};
            
            switch (comp.type) {
                case 'text':
                    el = document.createElement('div');
                    el.className = 'component text';
                    el.textContent = resolveVariables(props.text || '', variables);
                    applyStyles(el, comp);
                    break;
                    
                case 'button':
                    el = document.createElement('button');
                    el.className = 'component button';
                    el.textContent = resolveVariables(props.text || 'Button', variables);
                    el.onclick = function() {
                        var action = props.action || 'purchase';
                        if (window.AndroidBridge) {
                            var msg;
                            switch (action) {
                                case 'purchase':
                                    msg = JSON.stringify({ version: 1, type: 'purchase', payload: { productIdentifier: props.productId || '' }, meta: { timestamp: Date.now() } });
                                    window.AndroidBridge.postMessage(msg);
                                    break;
                                case 'restore':
                                    msg = JSON.stringify({ version: 1, type: 'restore', payload: {}, meta: { timestamp: Date.now() } });
                                    window.AndroidBridge.postMessage(msg);
                                    break;
                                case 'close':
                                    msg = JSON.stringify({ version: 1, type: 'close', payload: {}, meta: { timestamp: Date.now() } });
                                    window.AndroidBridge.postMessage(msg);
                                    break;
                                default:
                                    msg = JSON.stringify({ version: 1, type: 'purchase', payload: { productIdentifier: props.productId || '' }, meta: { timestamp: Date.now() } });
                                    window.AndroidBridge.postMessage(msg);
                            }
                        }
                    };
                    applyStyles(el, comp);
                    break;
                    
                case 'image':
                    el = document.createElement('img');
                    el.className = 'component image';
                    el.src = props.url || '';
                    el.alt = props.alt || '';
                    applyStyles(el, comp);
                    break;
                    
                case 'stack':
                    el = document.createElement('div');
                    el.className = 'component stack' + (props.direction === 'horizontal' ? ' horizontal' : '');
                    if (comp.children) {
                        comp.children.forEach(function(child) {
                            el.appendChild(renderComponent(child, variables));
                        });
                    }
                    applyStyles(el, comp);
                    break;
                    
                case 'spacer':
                    el = document.createElement('div');
                    el.className = 'component spacer';
                    el.style.height = (props.height || 16) + 'px';
                    break;
                    
                default:
                    el = document.createElement('div');
                    el.className = 'component';
                    if (comp.children) {
                        comp.children.forEach(function(child) {
                            el.appendChild(renderComponent(child, variables));
                        });
                    }
                    applyStyles(el, comp);
            }
            
            return el;
        }
        
        function resolveVariables(text, vars) {
            return text.replace(/\{\{(\w+)\}\}/g, function(_, key) {
                return vars[key] || '{{' + key + '}}';
            });
        }
        
        function applyStyles(el, comp) {
            var appearance = comp.appearance || {};
            var props = comp.properties || {};
            
            // Apply JSON-first appearance properties
            if (appearance.backgroundColor) el.style.backgroundColor = appearance.backgroundColor;
            if (appearance.borderRadius || appearance.cornerRadius) {
                el.style.borderRadius = (appearance.cornerRadius || appearance.borderRadius) + 'px';
            }
            if (appearance.borderWidth) el.style.borderWidth = appearance.borderWidth + 'px';
            if (appearance.borderColor) el.style.borderColor = appearance.borderColor;
            if (appearance.opacity != null) el.style.opacity = appearance.opacity;
            
            // Apply custom CSS from properties
            if (props.customCSS && props.customCSS.styles) {
                el.style.cssText += props.customCSS.styles;
            }
        }
    </script>
</body>
</html>
        """.trimIndent()

        // The asset base URL makes relative URLs in the inline HTML resolve against the app's
        // bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
    }

    /**
     * Inject safe area CSS properties for bottom action bar padding.
     *
     * Also re-injected via OnApplyWindowInsetsListener when
     * insets change. Falls back to resource-based bar heights if WindowInsets
     * aren't yet available.
     */
    private fun injectSafeAreaInsets() {
        // Get actual system window insets (accounts for status bar, nav bar, landscape, etc.)
        val density = resources.displayMetrics.density
        // All four values start at zero. The resource fallback below sets only top and bottom, so
        // left and right stay zero on that path.
        var topInset = 0
        var bottomInset = 0
        var leftInset = 0
        var rightInset = 0

        // Use WindowInsets API for correct values in landscape/rotation
        val rootView = window.decorView
        // This is null until the decor view is attached to a window; in that case the status and
        // navigation bar dimensions stand in.
        val windowInsets = ViewCompat.getRootWindowInsets(rootView)
        if (windowInsets != null) {
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Uses the same truncating px-to-dp conversion as the insets listener; for example,
            // 126 px at density 3 gives 42.
            topInset = (systemBars.top / density).toInt()
            bottomInset = (systemBars.bottom / density).toInt()
            leftInset = (systemBars.left / density).toInt()
            rightInset = (systemBars.right / density).toInt()
        } else {
            // Fallback to resource-based values
            val statusBarHeight = getStatusBarHeight()
            val navBarHeight = getNavigationBarHeight()
            topInset = (statusBarHeight / density).toInt()
            // The full navigation bar dimension becomes the bottom inset, converted the same way
            // as the top.
            bottomInset = (navBarHeight / density).toInt()
        }

        // Guard against null documentElement — the page may not have
        // fully loaded yet when this is first called.
        val js = """
            (function() {
                try {
                    if (!document.documentElement) {
                        document.addEventListener('DOMContentLoaded', function() {
                            document.documentElement.style.setProperty('--bd-safe-area-top', '${topInset}px');
                            document.documentElement.style.setProperty('--bd-safe-area-bottom', '${bottomInset}px');
                            document.documentElement.style.setProperty('--bd-safe-area-left', '${leftInset}px');
                            document.documentElement.style.setProperty('--bd-safe-area-right', '${rightInset}px');
                        });
                        return;
                    }
                    document.documentElement.style.setProperty('--bd-safe-area-top', '${topInset}px');
                    document.documentElement.style.setProperty('--bd-safe-area-bottom', '${bottomInset}px');
                    document.documentElement.style.setProperty('--bd-safe-area-left', '${leftInset}px');
                    document.documentElement.style.setProperty('--bd-safe-area-right', '${rightInset}px');
                    console.log('[Android-INJECT] Safe area insets: top=${topInset}dp bottom=${bottomInset}dp left=${leftInset}dp right=${rightInset}dp');
                } catch(e) {
                    console.warn('[Android-INJECT] Safe area injection deferred: ' + e.message);
                }
            })();
        """.trimIndent()

        // The script sets the properties at once when the document element exists, and otherwise
        // defers them to DOMContentLoaded. Both paths set the same four values.
        webView.evaluateJavascript(js, null)
        if (enableLogging) {
            Log.d(TAG, "[BD-SAFE-AREA] Injected: top=${topInset}dp bottom=${bottomInset}dp left=${leftInset}dp right=${rightInset}dp (source=${if (windowInsets != null) "WindowInsets" else "resource-fallback"})")
        }
    }

    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource does not exist, which maps to a height of 0.
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun getNavigationBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Same lookup as getStatusBarHeight, for the navigation bar dimension; it also returns 0
        // when the resource is absent.
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Inject paywall configuration into WebView.
     * Records the current device category before injecting.
     */
    private fun injectPaywallData() {
        // Detect current device category
        // The recorded category is the baseline that onConfigurationChanged compares against, so
        // it must be set before the first injection.
        currentCategory = ConfigurationResolver.detectDeviceCategory(resources).value

        if (enableLogging) {
            Log.d(TAG, "[BD-ZERO] Current device category: $currentCategory")
        }

        // The source tag "initial" appears only in Logcat and in the page's console output.
        injectFullRawConfig("initial")
    }

    // ─── Trial Eligibility plumbing ───────────────────

    /**
     * Pull the distinct `product_identifier` values (directly on each package or
     * in its `metadata`) from the paywall JSON's `packages`. Returns an empty
     * list on parse failure or when no packages are present.
     */
    private fun extractProductIdsFromPaywallConfig(configJson: String): List<String> {
        // For example, packages [{product_identifier:"a"}, {metadata:{product_identifier:"b"}},
        // {product_identifier:"a"}, {product_identifier:" "}] yield ["a","b"]. Blank ids are
        // skipped, and distinct keeps the first-seen order.
        return try {
            val ids = mutableListOf<String>()
            val root = JSONObject(configJson)
            // With no packages array the result is empty, so onCreate starts no eligibility
            // lookup.
            val pkgs = root.optJSONArray("packages") ?: return emptyList()
            for (i in 0 until pkgs.length()) {
                val pkg = pkgs.optJSONObject(i) ?: continue
                val pid = pkg.optString("product_identifier", "").takeIf { it.isNotBlank() }
                    ?: pkg.optJSONObject("metadata")?.optString("product_identifier", "")?.takeIf { it.isNotBlank() }
                if (pid != null) ids.add(pid)
            }
            ids.distinct()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Merge a per-product TrialEligibility map into the raw paywall JSON before
     * it's serialized and posted to the WebView. Each package whose
     * `product_identifier` matches a key in [eligibility] gets its
     * `isEligibleForIntro` field set from the mapped entry.
     *
     * Packages whose product_identifier is not present in [eligibility] are left
     * untouched.
     */
    private fun enrichConfigWithTrialEligibility(
        configJson: String,
        eligibility: Map<String, TrialEligibility>?
    ): String {
        // A null or empty map returns the input string untouched, without parsing and
        // re-serializing it.
        if (eligibility.isNullOrEmpty()) return configJson
        return try {
            val root = JSONObject(configJson)
            val pkgs = root.optJSONArray("packages") ?: return configJson
            val missedLookups = mutableListOf<String>()
            for (i in 0 until pkgs.length()) {
                val pkg = pkgs.optJSONObject(i) ?: continue
                // Uses the same id lookup as extractProductIdsFromPaywallConfig, so every id that
                // was queried is found again here. Packages without an id are skipped.
                val pid = pkg.optString("product_identifier", "").takeIf { it.isNotBlank() }
                    ?: pkg.optJSONObject("metadata")?.optString("product_identifier", "")?.takeIf { it.isNotBlank() }
                    ?: continue
                val info = eligibility[pid]
                if (info == null) {
                    missedLookups.add(pid)
                } else {
                    // Stored on the package object itself. For example, {"product_identifier":"a"}
                    // with an eligible entry becomes
                    // {"product_identifier":"a","isEligibleForIntro":true}.
                    pkg.put("isEligibleForIntro", info.isEligible())
                }
            }
            if (missedLookups.isNotEmpty()) {
                Log.w(
                    TAG,
                    "[BD-TRIAL] eligibility miss for productIds=$missedLookups " +
                        "— map keys available=${eligibility.keys.toList()}"
                )
            }
            // Re-serialized from the parsed tree, so the result is equivalent JSON but not
            // necessarily the same text as the input.
            root.toString()
        } catch (e: Exception) {
            if (enableLogging) Log.w(TAG, "enrichConfigWithTrialEligibility failed: ${e.message}")
            // Any failure falls back to the unenriched JSON, so the paywall still loads, just
            // without eligibility fields.
            configJson
        }
    }

    private fun injectFullRawConfig(source: String) {
        try {
            // Snapshot the eligibility map if it's already loaded
            // (non-blocking — a separate coroutine re-injects when it resolves late).
            val eligibility = try {
                // isCompleted keeps this from waiting. getCompleted rethrows if the lookup failed,
                // and the catch turns that into null, so the config goes out without eligibility.
                trialEligibilityDeferred?.takeIf { it.isCompleted }?.getCompleted()
            } catch (_: Exception) { null }
            // Each call starts from the original paywallConfigJson, so repeated injections never
            // stack their edits.
            val configJson = enrichConfigWithTrialEligibility(paywallConfigJson, eligibility)

            if (enableLogging) {
                Log.d(TAG, "[BD-ZERO] === Injecting ($source) ===")
                Log.d(TAG, "[BD-ZERO] jsonLen=${configJson.length}")
                // These diagnostics run only with logging on and never change configJson.
                Log.d(TAG, "[BD-ZERO] hasConfigurations=${configJson.contains("\"configurations\"")}")
                Log.d(TAG, "[BD-ZERO] hasPackages=${configJson.contains("\"packages\"")}")
                try {
                    val obj = JSONObject(configJson)
                    val pkgs = obj.optJSONArray("packages")
                    Log.d(TAG, "[BD-ZERO] top-level packages count: ${pkgs?.length() ?: 0}")
                    if (pkgs != null && pkgs.length() > 0) {
                        val p = pkgs.getJSONObject(0)
                        val keys = p.keys()
                        val keyList = mutableListOf<String>()
                        while (keys.hasNext()) keyList.add(keys.next())
                        Log.d(TAG, "[BD-ZERO] pkg[0] keys: $keyList")
                        Log.d(TAG, "[BD-ZERO] pkg[0] display_name: ${p.optString("display_name", "MISSING")}")
                        Log.d(TAG, "[BD-ZERO] pkg[0] price_usd: ${p.optDouble("price_usd", -1.0)}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "[BD-ZERO] Diagnostic parse failed: ${e.message}")
                }
            }

            // Base64 encode to avoid string escaping issues
            val jsonBytes = configJson.toByteArray(Charsets.UTF_8)
            // NO_WRAP keeps the Base64 on one line so it can sit in a single-quoted JS literal. In
            // the page, atob yields one character per byte, and escape plus decodeURIComponent
            // rebuild the UTF-8. For example, "é" is the bytes C3 A9: atob gives two characters,
            // escape gives "%C3%A9", and decodeURIComponent gives back "é".
            val base64Json = Base64.encodeToString(jsonBytes, Base64.NO_WRAP)

            // Pass debug flag to enable verbose JS logging in the renderer
            val debugFlag = if (enableLogging) "window.__SELRATOR_DEBUG__ = true;" else ""

            // Asset base URL: emulators and the development environment use the
            // emulator host loopback; otherwise the API base without "/v1".
            val config = SelraTor.getDependencyContainer()?.config
            // A single match among these Build fields is enough to count as an emulator. Either
            // this or the development environment selects the loopback asset host below.
            val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    Build.BRAND.startsWith("generic") ||
                    Build.DEVICE.startsWith("generic") ||
                    Build.HARDWARE.contains("goldfish") ||
                    Build.HARDWARE.contains("ranchu") ||
                    Build.PRODUCT.contains("sdk_gphone") ||
                    Build.PRODUCT.contains("google_sdk") ||
                    Build.PRODUCT.contains("sdk") ||
                    Build.PRODUCT.contains("sdk_x86") ||
                    Build.PRODUCT.contains("vbox86p") ||
                    Build.PRODUCT.contains("emulator") ||
                    Build.PRODUCT.contains("simulator")
            val isDevEnv = config?.environment == SelraTorConfig.Environment.DEVELOPMENT
            // Without a dependency container, the built-in default is used both for
            // window.__bdBaseUrl and for the derived asset host.
            val apiBase = config?.apiBaseUrl ?: "https://api.paywall-service.example/v1"
            // Outside emulators and development, the asset host is the API base with "/v1" removed
            // and then one trailing slash removed, so a base ending in "/v1" loses that suffix.
            val assetHost = when {
                isEmulator || isDevEnv -> "http://10.0.2.2:8080"
                else -> apiBase.removeSuffix("/v1").removeSuffix("/")
            }
            val apiBaseUrlScript = "window.__bdBaseUrl = '$apiBase';"
            val assetBaseScript = "window.__bdAssetBaseUrl = '$assetHost';"

            // The API key is left empty.
            val apiKeyScript = "window.__bdApiKey = '';"

            // Seed config:locale before the paywall JSON loads.
            val effectiveLocale = effectiveLocale()
            // Backslashes are escaped before quotes. In the opposite order, the backslash added
            // before a quote would itself be doubled, turning it's into it\\'s instead of it\'s.
            val escapedLocale = effectiveLocale.replace("\\", "\\\\").replace("'", "\\'")
            val localeStateScript = """
                if (window.selrator && window.selrator.setState) {
                    window.selrator.setState('config:locale', '$escapedLocale');
                    console.log('[Android-LOCALE] config:locale seeded:', '$escapedLocale');
                } else {
                    console.warn('[Android-LOCALE] window.selrator not ready; locale seed deferred to renderer fallback');
                }
            """.trimIndent()

            // Runs as one function expression: the globals and the locale seed first, then the
            // decode and parse, then the handoff to window.loadPaywallData, or to
            // window.paywallBridge.loadPaywall if only that exists. A decode or parse error is
            // logged and returns before any handoff.
            val script = """
                (function() {
                    $debugFlag
                    $apiBaseUrlScript
                    $assetBaseScript
                    $apiKeyScript
                    $localeStateScript
                    try {
                        var json = decodeURIComponent(escape(atob('$base64Json')));
                        var config = JSON.parse(json);
                        var pkgCount = config.packages ? config.packages.length : 0;
                        console.error('[Android-INJECT] source=$source name=' + (config.name || 'n/a') + ' packages=' + pkgCount + ' hasConfigurations=' + !!config.configurations + ' keys=' + Object.keys(config).join(','));
                        if (pkgCount > 0) { console.error('[Android-INJECT] pkg[0] keys=' + Object.keys(config.packages[0]).join(',') + ' display_name=' + (config.packages[0].display_name || 'MISSING') + ' price_usd=' + (config.packages[0].price_usd || 'MISSING')); }
                    } catch(e) {
                        console.error('[Android-INJECT] Failed to decode/parse: ' + e.message);
                        return;
                    }
                    
                    if (window.loadPaywallData) {
                        window.loadPaywallData(config);
                    } else if (window.paywallBridge && window.paywallBridge.loadPaywall) {
                        console.error('[Android-INJECT] loadPaywallData missing, using paywallBridge.loadPaywall');
                        window.paywallBridge.loadPaywall(config);
                    } else {
                        console.error('[Android-INJECT] NO BRIDGE — React bundle likely failed to parse.');
                    }
                })();
            """.trimIndent()

            if (enableLogging) {
                Log.d(TAG, "[BD-ZERO] Injecting paywall data ($source, ${configJson.length} chars)")
            }

            // The callback only logs the script's result; the injection does not wait for it or
            // check it.
            webView.evaluateJavascript(script) { result ->
                if (enableLogging) {
                    Log.d(TAG, "[BD-ZERO] Injection result ($source): $result")
                }
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so none of the callers (onPageFinished, rotation,
            // the eligibility coroutine) is ever interrupted.
            Log.e(TAG, "[BD-ZERO] Failed to inject paywall data ($source)", e)
        }
    }

    /**
     * Resolve the effective dark-mode flag pushed to the renderer:
     *   - InterfaceStyle.DARK  → true  (override)
     *   - InterfaceStyle.LIGHT → false (override)
     *   - otherwise → Android's Configuration.UI_MODE_NIGHT_YES bit
     */
    internal fun effectiveIsDark(): Boolean {
        return when (SelraTor.getInterfaceStyle()) {
            InterfaceStyle.DARK -> true
            InterfaceStyle.LIGHT -> false
            else -> {
                val nightMask = Configuration.UI_MODE_NIGHT_MASK
                // Masking uiMode keeps just the night bits, so both UI_MODE_NIGHT_NO and
                // UI_MODE_NIGHT_UNDEFINED count as light.
                val current = resources.configuration.uiMode and nightMask
                current == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * Resolve the effective paywall locale:
     *   - `SelraTorConfig` locale override when set and not blank
     *   - Otherwise `Locale.getDefault().language`
     *   - Final fallback "en"
     */
    private fun effectiveLocale(): String {
        val override = SelraTorConfig.getLocaleOverride()
        // An override that is only whitespace counts as unset.
        if (!override.isNullOrBlank()) return override
        // language is the bare language code, so a default locale such as de_AT yields just "de".
        return Locale.getDefault().language?.takeIf { it.isNotBlank() } ?: "en"
    }

    /**
     * Update the locale inside the renderer without re-serializing the paywall
     * JSON: pushes a `state_set` bridge envelope with `key: "config:locale"`.
     */
    private fun sendLocaleUpdate(locale: String) {
        // Dropped silently before the page has finished loading. Until then the locale reaches the
        // page only through the seed in injectFullRawConfig.
        if (!::webView.isInitialized || !pageFinished) return
        val envelope = JSONObject()
            .put("version", 1)
            .put("type", "state_set")
            .put("payload", JSONObject()
                .put("key", "config:locale")
                .put("value", locale))
        val data = envelope.toString()
        // JSONObject.quote turns the envelope into a JS string literal, so receive gets a JSON
        // string rather than an object. The && chain makes the script do nothing when
        // window.selrator is missing.
        val script = "window.selrator && window.selrator.receive(${JSONObject.quote(data)});"
        // post queues the script on the WebView's thread, so this method can be called from any
        // thread.
        webView.post {
            webView.evaluateJavascript(script, null)
            if (enableLogging) {
                Log.d(TAG, "[BD-LOCALE] state_set sent: config:locale=$locale")
            }
        }
    }

    /**
     * Push a theme_update bridge message to the renderer.
     * Called after page load, on configuration changes and when the
     * interface style changes.
     */
    internal fun sendThemeUpdate(isDark: Boolean) {
        // Same guard as sendLocaleUpdate: nothing is queued before onPageFinished, which sends the
        // current theme itself once the page has loaded.
        if (!::webView.isInitialized || !pageFinished) return
        // Envelope: {version, type, payload}.
        val envelope = JSONObject()
            .put("version", 1)
            .put("type", "theme_update")
            .put("payload", JSONObject().put("isDark", isDark))
        val data = envelope.toString()
        // For dark mode this produces
        // receive("{\"version\":1,\"type\":\"theme_update\",\"payload\":{\"isDark\":true}}").
        val script = "window.selrator && window.selrator.receive(${JSONObject.quote(data)});"
        webView.post {
            webView.evaluateJavascript(script, null)
            if (enableLogging) {
                Log.d(TAG, "[BD-THEME] theme_update sent: isDark=$isDark")
            }
        }
    }

    // PaywallActionListener implementation

    /**
     * Handle purchase tap with checkout mode support.
     *
     * Checkout modes:
     * - standard: Google Play purchase
     * - custom_checkout: Opens the external checkout URL
     * - app_to_web_selection / app_to_web_checkout: returns a web_checkout result
     */
    override fun onPurchase(metadata: Map<String, Any?>) {
        // All of the work runs inside runOnUiThread, because it calls startActivity, setResult and
        // finish.
        runOnUiThread {
            if (enableLogging) {
                Log.d(TAG, "onPurchase: $metadata")
            }

            // Check checkout mode
            val checkoutMode = metadata["checkoutMode"] as? String ?: "standard"

            // custom_checkout and the two app-to-web modes return early. Any other value,
            // including a missing one, takes the Google Play path below.
            when (checkoutMode) {
                "custom_checkout" -> {
                    val customUrl = metadata["customCheckoutUrl"] as? String
                    // An empty or missing URL skips opening the browser but autoDismissPaywall is
                    // still honoured; a failed startActivity is only logged.
                    if (!customUrl.isNullOrEmpty()) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customUrl))
                            startActivity(intent)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to open custom checkout URL: ${e.message}")
                        }
                    }

                    val autoDismiss = metadata["autoDismissPaywall"] as? Boolean ?: false
                    // Without autoDismissPaywall the paywall stays open after the external URL is
                    // launched.
                    if (autoDismiss) {
                        val resultIntent = Intent().putExtra("action", "custom_checkout")
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                    return@runOnUiThread
                }
                "app_to_web_selection", "app_to_web_checkout" -> {
                    // No product is passed back; the caller gets only the action and the checkout
                    // mode.
                    val resultIntent = Intent()
                        .putExtra("action", "web_checkout")
                        .putExtra("checkout_mode", checkoutMode)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                    return@runOnUiThread
                }
            }

            // Standard Google Play purchase
            Log.e(TAG, "[BD-PURCHASE] ═══════════════════════════════════════")
            Log.e(TAG, "[BD-PURCHASE] onPurchase ENTRY")
            Log.e(TAG, "[BD-PURCHASE] metadata=$metadata")
            Log.e(TAG, "[BD-PURCHASE] metadata.keys=${metadata.keys}")
            Log.e(TAG, "[BD-PURCHASE] productIdentifier=${metadata["productIdentifier"]}")
            Log.e(TAG, "[BD-PURCHASE] product_id=${metadata["product_id"]}")
            Log.e(TAG, "[BD-PURCHASE] selected_product_id=${metadata["selected_product_id"]}")

            // productIdentifier takes priority over product_id. A non-String value under either
            // key counts as missing.
            var productId = metadata["productIdentifier"] as? String
                ?: metadata["product_id"] as? String
                ?: ""

            Log.e(TAG, "[BD-PURCHASE] After metadata extraction: productId='$productId'")

            // Fallback: Resolve productId from paywallConfigJson if it's missing or invalid
            if (productId.isEmpty() || productId.startsWith("comp-")) {
                // Both empty ids and ids starting with "comp-" are replaced by the value from
                // resolveProductIdFromConfig.
                Log.e(TAG, "[BD-PURCHASE] Invalid productId='$productId' — attempting resolveProductIdFromConfig()")
                Log.e(TAG, "[BD-PURCHASE] paywallConfigJson is null=${paywallConfigJson == null}, length=${paywallConfigJson.length}")
                productId = resolveProductIdFromConfig(paywallConfigJson)
                Log.e(TAG, "[BD-PURCHASE] After config resolution: productId='$productId'")
            }

            if (productId.isEmpty()) {
                Log.e(TAG, "[BD-PURCHASE] ❌ FINAL: productId STILL EMPTY — aborting purchase")
                Log.e(TAG, "[BD-PURCHASE] paywallConfigJson length=${paywallConfigJson.length}, hasContent=${paywallConfigJson.isNotEmpty()}")
                // Even with no product, the Activity returns RESULT_OK with action "purchase" and
                // no product_id extra.
                val resultIntent = Intent().putExtra("action", "purchase")
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
                return@runOnUiThread
            }

            Log.e(TAG, "[BD-PURCHASE] ✅ FINAL productId='$productId' — proceeding")
            Log.e(TAG, "[BD-PURCHASE] SelraTor.isConfigured()=${SelraTor.isConfigured()}")

            // If SDK isn't configured, fall back to result-only so the caller
            // can handle the purchase in their own host app.
            if (!SelraTor.isConfigured()) {
                Log.e(TAG, "[BD-PURCHASE] ❌ SelraTor NOT configured — falling back to result-only")
                // The result carries the resolved product_id, so the caller can start the purchase
                // itself.
                val resultIntent = Intent()
                    .putExtra("action", "purchase")
                    .putExtra("product_id", productId)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
                return@runOnUiThread
            }

            Log.e(TAG, "[BD-PURCHASE] Launching coroutine for SelraTor.purchase('$productId')")
            // The purchase is launched in lifecycleScope, so it is cancelled if the Activity is
            // destroyed first.
            lifecycleScope.launch {
                PurchaseCall(productId, this@WebViewPaywallActivity).perform()
            }
        }
    }

    override fun onRestore() {
        runOnUiThread {
            if (enableLogging) Log.d(TAG, "onRestore")
            // Restore follows the same rule: without a configured SDK, the caller gets action
            // "restore" and the Activity closes.
            if (!SelraTor.isConfigured()) {
                val resultIntent = Intent().putExtra("action", "restore")
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
                return@runOnUiThread
            }
            lifecycleScope.launch {
                this@WebViewPaywallActivity.restorePurchasesAndReport()
            }
        }
    }

    /**
     * Unlike most listener methods here, this runs on whatever thread calls it. It closes this
     * paywall and hands the requested id to the caller.
     */
    override fun onShowPaywall(paywallId: String) {
        if (enableLogging) {
            Log.d(TAG, "onShowPaywall: $paywallId")
        }
        // Return the requested paywall to the caller
        val resultIntent = Intent()
            .putExtra("action", "show_paywall")
            .putExtra("paywallId", paywallId)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Survey presentation is handled inline by the renderer;
     * this only logs the request.
     */
    override fun onShowSurvey(surveyId: String) {
        // Only logs the request.
        if (enableLogging) {
            Log.d(TAG, "onShowSurvey: $surveyId — handled inline by renderer")
        }
    }

    /**
     * The bridge has already opened the URL; this only logs it.
     */
    override fun onOpenUrl(url: String) {
        if (enableLogging) {
            Log.d(TAG, "onOpenUrl: $url")
        }
        // Only logged; the URL is not opened here.
    }

    /**
     * Shared by the back handler, the controller back key and the page's close message; it always
     * sets RESULT_CANCELED and reports the dismissal to the presentation handler.
     */
    override fun onClose() {
        runOnUiThread {
            if (enableLogging) Log.d(TAG, "onClose")
            setResult(Activity.RESULT_CANCELED)
            finish()
            SelraTor.currentPresentationHandler?.onDismiss?.invoke(paywallId ?: "")
        }
    }

    /**
     * Handle D-pad and controller button events for game controller support.
     * Delegates to MobileDisplayHelper for shared logic across paywall Activities.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The helper decides whether this is a controller event it handles. true consumes the
        // event, and otherwise normal dispatch continues. A select press sends a controller_select
        // message to window.selrator.receive.
        return if (MobileDisplayHelper.handleGameControllerKeyEvent(
                event = event,
                displayConfig = mobileDisplay,
                enableLogging = enableLogging,
                webView = webView,
                onSelect = {
                    webView.evaluateJavascript(
                        "window.selrator && window.selrator.receive && window.selrator.receive(JSON.stringify({type:'controller_select'}));",
                        null
                    )
                },
                onBack = { onClose() }
            )
        ) true else super.dispatchKeyEvent(event)
    }

    override fun onOpenTerms() {
        if (enableLogging) {
            Log.d(TAG, "onOpenTerms")
        }
        // The keys "termsOfService" and "privacyPolicy" are read from the top-level legalUrls
        // object of the paywall JSON.
        val url = getLegalUrl("termsOfService")
        if (url != null) {
            bridge?.openUrl(url)
        } else {
            Log.w(TAG, "No terms URL configured in legalUrls")
        }
    }

    override fun onOpenPrivacy() {
        if (enableLogging) {
            Log.d(TAG, "onOpenPrivacy")
        }
        val url = getLegalUrl("privacyPolicy")
        if (url != null) {
            bridge?.openUrl(url)
        } else {
            Log.w(TAG, "No privacy URL configured in legalUrls")
        }
    }

    /**
     * The custom event, deep link, tracking and share callbacks that follow only log, and only
     * when logging is on.
     */
    override fun onCustomEvent(eventId: String, metadata: Map<String, Any>) {
        if (enableLogging) {
            Log.d(TAG, "onCustomEvent: $eventId, $metadata")
        }
    }

    override fun onDeeplink(url: String) {
        if (enableLogging) {
            Log.d(TAG, "onDeeplink: $url")
        }
    }

    override fun onTrackEvent(eventName: String, properties: Map<String, Any>) {
        if (enableLogging) {
            Log.d(TAG, "onTrackEvent: $eventName, $properties")
        }
    }

    override fun onShare(title: String, text: String, url: String) {
        if (enableLogging) {
            Log.d(TAG, "onShare: title=$title, text=$text, url=$url")
        }
    }

    override fun onCopyToClipboard(text: String) {
        if (enableLogging) {
            Log.d(TAG, "onCopyToClipboard: $text")
        }
        // No clipboard write here; only a confirmation Toast is shown.
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    // Journey and selection messages are only logged.

    override fun onJourneyNext(stepIndex: Int?) {
        if (enableLogging) Log.d(TAG, "onJourneyNext: stepIndex=$stepIndex")
    }

    override fun onJourneyPrevious(stepIndex: Int?) {
        if (enableLogging) Log.d(TAG, "onJourneyPrevious: stepIndex=$stepIndex")
    }

    override fun onSetSelected(targetComponentId: String, selectionAction: String?) {
        if (enableLogging) Log.d(TAG, "onSetSelected: $targetComponentId ($selectionAction)")
    }

    override fun onManageSubscription() {
        runOnUiThread {
            if (enableLogging) Log.d(TAG, "[BD-SUBMGT] manage_subscription tap")
            // Passes this Activity as the context. No result is set and the paywall stays open.
            SelraTor.showManageSubscriptions(this)
        }
    }

    override fun onRequestRefund(productIdentifier: String?) {
        runOnUiThread {
            // Emit the lifecycle events so listeners can react (e.g., analytics, support deep-link).
            SelraTor.getDelegate()?.onRequestRefundStarted(productIdentifier)
            // Three notifications go out in order: the delegate callback, the event bus, then an
            // analytics event. All of them carry an empty product_id when no identifier was given.
            SelraTorEventBus.emit(
                "request_refund_started",
                mapOf("product_id" to (productIdentifier ?: ""))
            )
            SelraTor.getDelegate()?.onAnalyticsEvent(
                SelraTorAnalyticsEvent(
                    "request_refund_started",
                    mapOf("product_id" to (productIdentifier ?: ""))
                )
            )

            // Google Play does not expose a client refund API; show a Toast.
            Log.w(
                TAG,
                "[BD-SUBMGT] request_refund tap (productId='$productIdentifier') — " +
                    "Play has no client refund API; issue from Play Console or deep-link " +
                    "to https://support.google.com/googleplay/answer/2479637"
            )
            // Only a Toast follows; the paywall stays open and nothing else is requested here.
            Toast.makeText(
                this,
                "Refunds are issued from Google Play — open the Play Store > Account > Order history.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {
        runOnUiThread {
            if (enableLogging) {
                Log.d(
                    TAG,
                    "[BD-SUBMGT] upgrade_subscription tap new='$newProductIdentifier' current='$currentProductIdentifier'"
                )
            }
            // Without a configured SDK the request is dropped with a warning. Unlike purchase, no
            // result is returned to the caller.
            if (!SelraTor.isConfigured()) {
                Log.w(TAG, "[BD-SUBMGT] upgrade_subscription requires configured SDK — dropping")
                return@runOnUiThread
            }
            // The upgrade runs in lifecycleScope and is cancelled with the Activity.
            lifecycleScope.launch {
                this@WebViewPaywallActivity.upgradeSubscriptionAndLog(
                    newProductIdentifier,
                    currentProductIdentifier ?: ""
                )
            }
        }
    }

    override fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {
        runOnUiThread {
            if (enableLogging) {
                Log.d(
                    TAG,
                    "[BD-SUBMGT] downgrade_subscription tap new='$newProductIdentifier' current='$currentProductIdentifier'"
                )
            }
            if (!SelraTor.isConfigured()) {
                Log.w(TAG, "[BD-SUBMGT] downgrade_subscription requires configured SDK — dropping")
                return@runOnUiThread
            }
            // Mirrors the upgrade path, calling the downgrade runner with the same argument order.
            lifecycleScope.launch {
                DowngradeSubscriptionCall(
                    this@WebViewPaywallActivity,
                    newProductIdentifier,
                    currentProductIdentifier ?: ""
                ).perform()
            }
        }
    }

    override fun onOAuth(provider: String, componentId: String) {
        runOnUiThread {
            if (enableLogging) {
                Log.d(TAG, "onOAuth provider=$provider componentId=$componentId")
            }

            // A name that fromString does not recognise ends the flow with a log line only;
            // nothing is sent back to the page.
            val oauthProvider = OAuthProvider.fromString(provider)
            if (oauthProvider == null) {
                Log.e(TAG, "Unknown OAuth provider: $provider")
                return@runOnUiThread
            }

            // Use the OAuthManager to handle the flow
            oauthManager.signIn(
                provider = oauthProvider,
                googleSignInLauncher = googleSignInLauncher
            ) { result ->
                if (enableLogging) {
                    Log.d(TAG, "OAuth result: provider=${result.provider}, success=${result.success}")
                }

                // Send result back to WebView via JavaScript
                val resultJson = JSONObject().apply {
                    // The provider name is sent lowercased, and the optional fields are added only
                    // when they are non-null.
                    put("provider", result.provider.name.lowercase())
                    put("success", result.success)
                    put("componentId", componentId)
                    result.userId?.let { put("userId", it) }
                    result.email?.let { put("email", it) }
                    result.name?.let { put("name", it) }
                    result.idToken?.let { put("idToken", it) }
                    result.accessToken?.let { put("accessToken", it) }
                    result.error?.message?.let { put("error", it) }
                }

                // The JSONObject is inserted through its toString, so the event detail is a JS
                // object literal that also carries componentId.
                val js = "window.dispatchEvent(new CustomEvent('selrator:oauth_result', { detail: $resultJson }));"

                // Posted so that evaluateJavascript runs on the WebView's thread, whatever thread
                // the sign-in callback uses.
                webView.post {
                    webView.evaluateJavascript(js, null)
                }

                // On success, return the OAuth result to the caller and close
                if (result.success) {
                    // Success also closes the paywall with the user fields as extras; accessToken
                    // and the error message go only to the page. A failure leaves the paywall
                    // open.
                    val resultIntent = Intent()
                        .putExtra("action", "oauth")
                        .putExtra("oauth_success", true)
                        .putExtra("oauth_provider", result.provider.name)
                        .putExtra("oauth_user_id", result.userId)
                        .putExtra("oauth_email", result.email)
                        .putExtra("oauth_name", result.name)
                        .putExtra("oauth_id_token", result.idToken)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        }
    }

    override fun onExecuteAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>
    ) {
        if (enableLogging) {
            Log.d(TAG, "onExecuteAction paywallId=$paywallId, componentId=$componentId, actionType=$actionType, idempotencyKey=$idempotencyKey")
        }

        // Get dependency container from SelraTor
        val container = SelraTor.getDependencyContainer()
        // Without a dependency container the action is dropped with a warning, and nothing is sent
        // back from here.
        if (container == null) {
            Log.w(TAG, "Failed to execute server action: SelraTor not initialized")
            return
        }

        // The container fetched above is passed in, and the runner is launched in lifecycleScope.
        lifecycleScope.launch {
            ExecuteActionCall(
                paywallId,
                this@WebViewPaywallActivity,
                container,
                componentId,
                actionType,
                idempotencyKey,
                metadata
            ).perform()
        }
    }

    /**
     * Extract a legal URL from the paywall JSON's top-level `legalUrls` block.
     * Returns null when the block or the requested key are missing/empty.
     */
    private fun getLegalUrl(key: String): String? {
        return try {
            // Parses the full JSON on every call. Any parse error returns null and is logged only
            // when logging is on.
            val root = JSONObject(paywallConfigJson)
            val legal = root.optJSONObject("legalUrls") ?: return null
            val value = legal.optString(key, "")
            // An empty string counts as not configured.
            value.ifEmpty { null }
        } catch (e: Exception) {
            if (enableLogging) {
                Log.w(TAG, "Failed to read legalUrls.$key from paywall JSON", e)
            }
            null
        }
    }

    /**
     * Teardown runs in this order: the watchdog, then the bridge, the presentation handler and the
     * event subscriptions, then super.onDestroy, and the WebView is destroyed last.
     */
    override fun onDestroy() {
        // Stop the watchdog so it can't fire on a destroyed Activity.
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
        // Release the bridge
        bridge?.cleanup()
        // Clear current presentation handler
        SelraTor.clearCurrentPresentationHandler()
        // Unsubscribe from subscription-change lifecycle events
        subChangeSubscriptionIds.forEach { SelraTorEventBus.unsubscribe(it) }
        subChangeSubscriptionIds = emptyList()
        super.onDestroy()
        // The WebView is not created when onCreate bailed out early
        if (::webView.isInitialized) {
            webView.destroy()
        }
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        // The transition override comes right after super.finish so that it applies to this exit.
        // Styles other than the three listed keep the default animation.
        super.finish()
        // Apply mobileDisplay-aware exit transition
        when (mobileDisplay?.displayStyle) {
            "no_transition" -> overridePendingTransition(0, 0)
            "side_drawer" -> overridePendingTransition(0, android.R.anim.slide_out_right)
            "push_navigation" -> overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            // Other styles: no override
        }
    }

    /**
     * Fallback product ID resolution from paywall config.
     * Only called when metadata extraction fails.
     */
    private fun resolveProductIdFromConfig(configJson: String): String {
        // Only the first package is considered. When it has a "product" object, that object's
        // product_identifier is used even if it is empty. Without one, the package's "productId",
        // then its own or its metadata's product_identifier, is used, the first that isn't blank.
        // Errors and empty packages both return "".
        return try {
            val configObj = JSONObject(configJson)
            val packages = configObj.optJSONArray("packages")

            if (packages != null && packages.length() > 0) {
                val firstPkg = packages.getJSONObject(0)
                val product = firstPkg.optJSONObject("product")
                val resolved: String? = product?.optString("product_identifier", "")
                    ?: firstPkg.optString("productId", "").takeIf { it.isNotBlank() }
                    ?: firstPkg.optString("product_identifier", "").takeIf { it.isNotBlank() }
                    ?: firstPkg.optJSONObject("metadata")?.optString("product_identifier", "")

                if (!resolved.isNullOrEmpty()) {
                    Log.w(TAG, "[BD-PURCHASE] Resolved productId from config: $resolved")
                }
                resolved ?: ""
            } else {
                Log.e(TAG, "[BD-PURCHASE] No packages in paywallConfigJson")
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "[BD-PURCHASE] Config resolution failed: ${e.message}")
            ""
        }
    }

    // ─── Proactive prefetch ───────────────────

    /**
     * Walk the paywall's `root` + `components` tree for any
     * `{ type: "show_survey", surveyId }` actions and prefetch their
     * survey configs.
     */
    private fun prefetchSurveyConfigs(configObj: JSONObject) {
        // A set, so a survey referenced from several components is fetched only once.
        val ids: MutableSet<String> = mutableSetOf()
        // Both the root tree and the flat components array are walked; each one is searched
        // recursively through children.
        configObj.optJSONObject("root")?.let { walkJsonForSurveys(ids, it) }
        configObj.optJSONArray("components")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { walkJsonForSurveys(ids, it) }
            }
        }
        if (ids.isNotEmpty()) {
            Log.d(TAG, "[BD-SURVEY] Prefetching ${ids.size} survey(s): $ids")
            // The fetch runs in lifecycleScope and does nothing when the bridge is null.
            lifecycleScope.launch {
                bridge?.fetchSurveyConfigs(ids)
            }
        }
    }

    /**
     * For example,
     * {children:[{tapAction:{type:"show_survey",surveyId:"s1"}},{properties:{actions:[{type:"show_survey",surveyId:"s2"}]}}]}
     * adds "s1" and "s2". Only tapAction, actions, properties.actions and children are looked at.
     */
    private fun walkJsonForSurveys(ids: MutableSet<String>, obj: JSONObject) {
        // tapAction
        obj.optJSONObject("tapAction")?.let { addShowSurveyId(ids, it) }
        // actions[]
        obj.optJSONArray("actions")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { addShowSurveyId(ids, it) }
        }
        // properties.actions[]
        obj.optJSONObject("properties")?.optJSONArray("actions")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { addShowSurveyId(ids, it) }
        }
        // children[]
        obj.optJSONArray("children")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { walkJsonForSurveys(ids, it) }
        }
    }

    private fun addShowSurveyId(ids: MutableSet<String>, action: JSONObject) {
        // Other action types and empty surveyIds are ignored.
        if (action.optString("type") == "show_survey") {
            val id = action.optString("surveyId", "")
            if (id.isNotEmpty()) ids.add(id)
        }
    }
}
