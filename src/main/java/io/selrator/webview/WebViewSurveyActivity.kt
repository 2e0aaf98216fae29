/*
 * Shows a survey full screen inside a WebView by loading a shared renderer page and feeding it the
 * survey's configuration. launch() stores the callbacks and config in companion fields and then
 * starts the Activity. onCreate reads those fields, builds the layout, wires the WebView client
 * and the message bridge, and starts the page load under a 30-second timeout. When the page
 * finishes, the client cancels the timeout and injects the config, locale and theme through
 * JavaScript. The renderer then answers through the listener methods: onSubmitSurvey forwards
 * answers, and onClose dismisses. The companion fields are process-wide, so a second launch before
 * onDestroy overwrites the first.
 */
package io.selrator.webview

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.InterfaceStyle
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyPresentationHandler

import org.json.JSONObject

/**
 * Fullscreen surveys rendered using the unified paywall renderer.
 * 
 * 1. This Activity loads the cached renderer (or the bundled asset) and injects mode='survey'
 * 2. The renderer reports submitted answers via the bridge
 * 3. The answers are forwarded to the onSubmit callback
 */
internal class WebViewSurveyActivity : ComponentActivity(), PaywallMessageListener {
    /**
     * Created in setupWebView. Being nullable, onPageFinished and onDestroy skip it through safe
     * calls when it is absent.
     */
    private var bridge: PaywallWebViewBridge? = null
    
    /**
     * Members here are static, so they outlive any single instance until onDestroy clears them.
     */
    companion object {
        private const val TAG = "WebViewSurveyActivity"
        private const val PAGE_LOAD_TIMEOUT_MS = 30_000L
        
        // Static state handed over from launch()
        private var pendingOnSubmit: ((List<SurveyAnswer>) -> Unit)? = null
        private var pendingOnDismiss: (() -> Unit)? = null
        private var pendingConfig: SurveyConfig? = null
        private var pendingCustomerId: String? = null
        private var pendingAnonymousId: String? = null
        private var pendingCustomVariables: Map<String, String>? = null
        
        /**
         * Nothing travels in the Intent extras; the new instance depends entirely on the fields
         * assigned here before startActivity.
         */
        @JvmStatic
        fun launch(
            activity: Activity,
            config: SurveyConfig,
            onSubmit: (List<SurveyAnswer>) -> Unit,
            onDismiss: () -> Unit,
            handler: SurveyPresentationHandler?,
            customerId: String?,
            anonymousId: String?,
            customVariables: Map<String, String>?
        ) {
            pendingOnSubmit = onSubmit
            pendingOnDismiss = onDismiss
            pendingConfig = config
            pendingCustomerId = customerId
            pendingAnonymousId = anonymousId
            pendingCustomVariables = customVariables
            
            val intent = Intent(activity, WebViewSurveyActivity::class.java)
            activity.startActivity(intent)
        }
    }
    
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    
    /** Guards against premature page-load timeout dismissals. */
    private var pageFinished = false
    /**
     * Gates the debug logs in the back handler; onCreate sets it to true.
     */
    private var enableLogging = false
    private val loadTimeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Posted by loadSurveyRenderer to run after PAGE_LOAD_TIMEOUT_MS (30 s). If onPageFinished has
     * not set pageFinished by then, it shows a toast, reports a dismissal and closes the screen.
     */
    private val loadTimeoutRunnable = Runnable {
        if (!pageFinished) {
            Log.e(TAG, "Page load timed out")
            Toast.makeText(
                this@WebViewSurveyActivity,
                "Failed to load survey. Please try again.",
                Toast.LENGTH_SHORT,
            ).show()
            pendingOnDismiss?.invoke()
            finish()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableLogging = true
        val density = resources.displayMetrics.density
        
        // Set up layout with WebView and progress bar
        val rootLayout = android.widget.FrameLayout(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Background follows the effective theme until the page draws.
            val isDark = effectiveIsDark()
            // Picks dark or white from effectiveIsDark, so the screen matches the theme before the
            // renderer paints anything.
            setBackgroundColor(if (isDark) Color.parseColor("#121212") else Color.WHITE)
        }
        
        webView = WebView(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            // A transparent WebView lets the root background show through until the page draws its
            // own.
            setBackgroundColor(Color.TRANSPARENT)
        }
        rootLayout.addView(webView)
        
        progressBar = ProgressBar(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.CENTER
            }
            // Shown from the start; onPageFinished hides it.
            visibility = View.VISIBLE
        }
        rootLayout.addView(progressBar)
        
        setContentView(rootLayout)

        // Fullscreen: draw edge-to-edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Let navigation appear transparent; the page provides its own background.
            window.navigationBarColor = Color.TRANSPARENT
        }
        // Pass system bar insets to the page as CSS variables (in dp).
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Inset pixels are divided by density to get CSS pixels. For example, 63 px at density
            // 2.625 gives 24. toInt truncates, so 62 px gives 23.
            val topDp = (bars.top / density).toInt()
            val bottomDp = (bars.bottom / density).toInt()
            val leftDp = (bars.left / density).toInt()
            val rightDp = (bars.right / density).toInt()
            if (::webView.isInitialized) {
                val js = """
                    (function() {
                        try {
                            if (!document.documentElement) return;
                            document.documentElement.style.setProperty('--bd-safe-area-top', '${topDp}px');
                            document.documentElement.style.setProperty('--bd-safe-area-bottom', '${bottomDp}px');
                            document.documentElement.style.setProperty('--bd-safe-area-left', '${leftDp}px');
                            document.documentElement.style.setProperty('--bd-safe-area-right', '${rightDp}px');
                        } catch (e) {}
                    })();
                """.trimIndent()
                webView.evaluateJavascript(js, null)
            }
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
        
        // Order matters: the client and bridge must be installed before the load starts. Otherwise
        // onPageFinished would not run the injection.
        setupWebView()
        loadSurveyRenderer()

        // Enforce interceptBackButton / accessControl=="restricted" back behavior.
        val interceptBackButton = pendingConfig?.mobile_display?.interceptBackButton == true
        val restrictedAccess = pendingConfig?.mobile_display?.accessControl == "restricted"
        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // A blocked press does nothing. The screen can then close only through onClose
                    // or the load timeout.
                    if (interceptBackButton || restrictedAccess) {
                        if (enableLogging) {
                            Log.d(TAG, "Back button press blocked by survey configuration.")
                        }
                        return
                    }
                    if (enableLogging) {
                        Log.d(TAG, "Back button pressed, dismissing survey.")
                    }
                    pendingOnDismiss?.invoke()
                    finish()
                }
            },
        )
    }
    
    private fun setupWebView() {
        webView.settings.apply {
            // The renderer and the injected scripts need JavaScript and DOM storage.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        
        // Set up bridge to handle messages from the renderer
        bridge = PaywallWebViewBridge.setup(webView, this, this, null)
        
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // pageFinished is set before sendThemeUpdate runs, because that method returns
                // early while the flag is false.
                pageFinished = true
                progressBar.visibility = View.GONE
                loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
                
                // Notify bridge
                bridge?.onPageFinished(url)
                // Insets dispatched before this load went to the old document, so send them again.
                ViewCompat.getRootWindowInsets(view)
                    ?.let { ViewCompat.dispatchApplyWindowInsets(view.parent as View, it) }
                
                // Inject survey config after page loads
                injectSurveyData()
                
                // Send the current day/night theme to the renderer.
                sendThemeUpdate(isDark = effectiveIsDark())
            }
            
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "WebView error: $description ($errorCode)")
            }
        }
    }
    
    /**
     * Load the unified renderer from cache or assets.
     */
    private fun loadSurveyRenderer() {
        // Resets the flag and reposts the timeout. Removing any earlier callback first means a
        // repeated call never leaves two timers running.
        pageFinished = false
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
        loadTimeoutHandler.postDelayed(loadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)

        // Try cached renderer first
        val cacheManager = SelraTor.getCacheManager()
        // With no cache manager or no cached file, the code falls through to the bundled asset.
        val cachedRenderer = cacheManager?.getCachedRenderer()
        
        if (cachedRenderer != null) {
            try {
                val content = cachedRenderer.readText()
                // The cached file is used only when RendererValidator accepts its contents. A
                // rejected file or a read exception both fall back to the asset.
                if (RendererValidator.isUnifiedRenderer(content)) {
                    webView.loadUrl("file://${cachedRenderer.absolutePath}")
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read cached renderer: ${e.message}")
            }
        }
        
        // Fall back to bundled renderer in assets
        try {
            // Only an exception thrown by loadUrl itself reaches the catch below. Failures during
            // the page load surface through onReceivedError or the timeout.
            webView.loadUrl("file:///android_asset/paywall-renderer.html")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load bundled asset: ${e.message}")
            Toast.makeText(this, "Failed to load survey renderer", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Resolved locale for survey WebView injection:
     * override > device > "en".
     */
    private fun effectiveLocale(): String {
        // A blank override is ignored. For example, an override of "  " falls back to the device
        // language, and a blank device language gives "en".
        SelraTorConfig.localeOverride?.takeIf { it.isNotBlank() }?.let { return it }
        return java.util.Locale.getDefault().language.takeIf { it.isNotBlank() } ?: "en"
    }
    
    /**
     * Inject survey configuration into the WebView with mode='survey'.
     */
    private fun injectSurveyData() {
        // Without a config, nothing is injected and the renderer is never handed survey data.
        val config = pendingConfig ?: return
        
        try {
            // Serialize survey config to JSON
            val configJson = kotlinx.serialization.json.Json.encodeToString(
                SurveyConfig.serializer(),
                config
            )
            
            // Prepare the data object with mode='survey'
            val dataObject = JSONObject().apply {
                put("mode", "survey")
                // The kotlinx JSON string is re-parsed into an org.json object, so surveyConfig
                // nests as an object rather than as a quoted string.
                put("surveyConfig", JSONObject(configJson))
            }
            
            // Base64 encode for safe transfer through JavaScript evaluation
            val jsonBase64 = android.util.Base64.encodeToString(
                dataObject.toString().toByteArray(Charsets.UTF_8),
                android.util.Base64.NO_WRAP
            )
            
            // Set base URL and API key before loading paywall data
            val apiKey = ""
            val baseUrl = "https://api.paysdk.example/v1"
            
            // Seed config:locale before loadPaywallData so the renderer sees the
            // resolved locale from the first tick.
            val resolvedLocale = effectiveLocale()
            // Backslashes are escaped before quotes, so the backslash added for a quote is not
            // doubled again. For example, x'y becomes x\'y.
            val escapedLocale = resolvedLocale.replace("\\", "\\\\").replace("'", "\\'")
            // The hook is spliced into the same function ahead of the decode, so the locale is set
            // before loadPaywallData receives the config.
            val localeHook = """
                if (window.selrator && window.selrator.setState) {
                    window.selrator.setState('config:locale', '$escapedLocale');
                    console.log('[Android-LOCALE] config:locale seeded:', '$escapedLocale');
                } else {
                    console.warn('[Android-LOCALE] window.selrator not ready; locale seed deferred to renderer fallback');
                }
            """.trimIndent()
            
            // Inject and load the survey config
            val js = """
                (function() {
                    window.__bdBaseUrl = '$baseUrl';
                    window.__bdApiKey = '${apiKey}';
                    $localeHook
                    try {
                        var json = decodeURIComponent(escape(atob('$jsonBase64')));
                        var config = JSON.parse(json);
                        console.log('[Android-SURVEY-INJECT] Config parsed successfully');
                    } catch(e) {
                        console.error('[Android-SURVEY-INJECT] Failed to decode/parse:', e.message);
                        return;
                    }
                    
                    if (window.loadPaywallData) {
                        window.loadPaywallData(config);
                    } else if (window.paywallBridge && window.paywallBridge.loadPaywall) {
                        window.paywallBridge.loadPaywall(config);
                    } else {
                        console.error('[Android-SURVEY-INJECT] NO BRIDGE — React bundle failed to mount.');
                    }
                })();
            """.trimIndent()
            
            webView.evaluateJavascript(js, null)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inject survey data: ${e.message}")
        }
    }

    /**
     * Send the day/night theme to the loaded renderer as a theme_update message.
     */
    private fun sendThemeUpdate(isDark: Boolean) {
        // Returns silently until the page has finished, which is why onPageFinished sends the
        // theme itself.
        if (!::webView.isInitialized || !pageFinished) return
        val envelope = JSONObject()
            .put("version", 1)
            .put("type", "theme_update")
            .put("payload", JSONObject().put("isDark", isDark))
        // JSONObject.quote turns the envelope into a JavaScript string literal, so receive gets
        // text, such as "{\"version\":1,\"type\":\"theme_update\",\"payload\":{\"isDark\":true}}",
        // rather than an object.
        val js = "window.selrator && window.selrator.receive(${JSONObject.quote(envelope.toString())});"
        // post queues the evaluation on the WebView's thread instead of running it inline.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    private fun effectiveIsDark(): Boolean {
        // An explicit DARK or LIGHT style wins. Any other value follows the night-mode bits of the
        // current configuration.
        return when (SelraTor.getInterfaceStyle()) {
            InterfaceStyle.DARK -> true
            InterfaceStyle.LIGHT -> false
            else -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
    }
    
    // ========================================================================
    // PaywallMessageListener Callbacks (App-specific only)
    // ========================================================================
    
    override fun onSubmitSurvey(surveyId: String, answers: List<SurveyAnswer>) {
        // runOnUiThread runs the callback on the main thread, immediately if already there.
        // Submitting does not close the screen.
        runOnUiThread {
            pendingOnSubmit?.invoke(answers)
            // Survey stays open; closing is handled by onClose.
        }
    }
    
    /**
     * Apart from back and the timeout, this is the only path that dismisses the survey.
     */
    override fun onClose() {
        runOnUiThread {
            pendingOnDismiss?.invoke()
            finish()
        }
    }
    
    /**
     * Bridge errors are only logged; the survey stays open.
     */
    override fun onError(code: String, message: String, details: Map<String, Any?>?) {
        Log.e(TAG, "Bridge error: $code - $message")
    }
    
    // No-op handlers for events not expected in survey mode
    override fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>) {}
    override fun onRestore() {}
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
    
    /**
     * Cancels the pending timeout so it cannot fire after destruction. Then it releases the bridge
     * and, unless the Activity is being recreated for a configuration change, clears the static
     * fields so callbacks and config are not retained.
     */
    override fun onDestroy() {
        loadTimeoutHandler.removeCallbacks(loadTimeoutRunnable)
        bridge?.cleanup()
        if (!isChangingConfigurations) {
            pendingOnSubmit = null
            pendingOnDismiss = null
            pendingConfig = null
            pendingCustomerId = null
            pendingAnonymousId = null
            pendingCustomVariables = null
        }
        super.onDestroy()
        webView.destroy()
    }
}
