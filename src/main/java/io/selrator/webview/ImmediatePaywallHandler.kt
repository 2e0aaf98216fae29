/*
 * Presents paywalls marked for immediate display by covering the activity with a placeholder,
 * injecting the paywall config into a WebView, then cross-fading to that WebView.
 * storeImmediatePaywallIds saves the set of immediate paywall IDs in private SharedPreferences,
 * shouldShowImmediately reads that set back, and clearStoredIds removes it, so the set survives
 * until it is replaced or cleared. presentImmediately wires a bridge listener to the pooled or a new
 * WebView, sets a WebViewClient, loads the renderer from cache or assets, and injects when the page
 * finishes loading.
 */
package io.selrator.webview

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.View
import io.selrator.core.PostPurchaseActionExecutor
import io.selrator.core.PurchaseResult
import io.selrator.core.RestoreResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles paywalls that need to be presented immediately.
 * 
 * Flow:
 * 1. storeImmediatePaywallIds() records the IDs of IMMEDIATE placements
 * 2. presentImmediately() is called with the config and paywallId
 * 3. If paywall was pre-loaded: reuse its WebView, loading the renderer again so the page gets the bridge
 * 4. If not pre-loaded: load the renderer on-demand
 * 5. Inject config when the page finishes, then show
 */
internal object ImmediatePaywallHandler {
    
    private const val TAG = "ImmediatePaywallHandler"
    /**
     * The preferences file name and key are shared by the store, lookup and clear methods, so all
     * three must use the same pair or lookups will miss stored IDs.
     */
    private const val PREFS_NAME = "selrator_immediate_paywalls"
    private const val KEY_IMMEDIATE_IDS = "immediate_ids"
    
    /**
     * Check if a paywall should be shown immediately (vs on trigger).
     * 
     * @param context Application context
     * @param paywallId The paywall to check
     * @return true if this paywall has preloadPriority=IMMEDIATE
     */
    fun shouldShowImmediately(context: Context, paywallId: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields an empty set, so every paywall counts as non-immediate before any
        // IDs are stored or after clearStoredIds.
        val immediateIds = prefs.getStringSet(KEY_IMMEDIATE_IDS, emptySet()) ?: emptySet()
        return paywallId in immediateIds
    }
    
    /**
     * Store IMMEDIATE placement IDs for later lookup.
     * 
     * @param context Application context
     * @param placements All placement configs
     */
    fun storeImmediatePaywallIds(context: Context, placements: List<WebViewPoolManager.PlacementConfig>) {
        // Only the paywallId of IMMEDIATE placements is kept, and toSet collapses duplicates. For
        // example, placements A (IMMEDIATE), B (another priority) and A again store {A}.
        val immediateIds = placements
            .filter { it.preloadPriority == WebViewPoolManager.PreloadPriority.IMMEDIATE }
            .map { it.paywallId }
            .toSet()
        
        // The whole set is overwritten rather than merged, so IDs from earlier calls are dropped,
        // and an empty placement list stores an empty set. apply writes in the background, so a
        // read right after may still be served from the in-memory copy.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_IMMEDIATE_IDS, immediateIds)
            .apply()
        
        Log.d(TAG, "Stored ${immediateIds.size} immediate paywall IDs: $immediateIds")
    }
    
    /**
     * Clear stored immediate paywall IDs.
     */
    fun clearStoredIds(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_IMMEDIATE_IDS)
            .apply()
        Log.d(TAG, "Cleared stored immediate paywall IDs")
    }
    
    /**
     * Present a paywall immediately after developer provides config.
     * 
     * Shows a lightweight loading placeholder while WebView loads, then injects config.
     * 
     * @param activity The activity to present from
     * @param paywallId The paywall ID
     * @param paywallConfig The full paywall config JSON
     * @param onDismiss Called when paywall is dismissed
     */
    fun presentImmediately(
        activity: Activity,
        paywallId: String,
        paywallConfig: String,
        onDismiss: () -> Unit
    ) {
        Log.d(TAG, "Presenting immediate paywall: $paywallId")
        
        // Show lightweight loading indicator immediately
        val loadingView = ImmediatePlaceholderView(activity)
        // The placeholder replaces the activity's whole content, which makes the content frame its
        // parent. swapToWebView later relies on that parent to insert the WebView behind it.
        activity.setContentView(loadingView)
        
        val preloaded = WebViewPoolManager.isPreloaded(paywallId)
        val webView = WebViewPoolManager.getWebView(activity, paywallId)
        // The bridge reference is kept so that the WebViewClient below can forward page-finished
        // events to it before the config is injected.
        val bridgeRef = PaywallWebViewBridge.setup(webView, activity, object : PaywallActionListener {
            override fun onShowPaywall(paywallId: String) {}
            // Closing finishes the activity before notifying the caller through onDismiss.
            override fun onClose() {
                activity.finish()
                onDismiss()
            }
            // The product ID is taken from "productIdentifier" first, then "product_id". Missing
            // or non-String values give an empty string, which falls to the log-only branch below.
            override fun onPurchase(metadata: Map<String, Any?>) {
                // Extract productId from metadata map
                var productId = metadata["productIdentifier"] as? String
                    ?: metadata["product_id"] as? String 
                    ?: ""
                
                // FALLBACK: If resolution returned a component ID, try to find the real product
                if (productId.startsWith("comp-")) {
                    Log.e(TAG, "[BD-PURCHASE] Component ID received: $productId — attempting fallback resolution")
                    try {
                        // The replacement comes from the first entry of the config's "packages"
                        // array only. It uses product.product_identifier when a product object
                        // exists; when it doesn't, the package's productId, then its own or its
                        // metadata's product_identifier, the first that isn't blank.
                        val configObj = org.json.JSONObject(paywallConfig)
                        val packages = configObj.optJSONArray("packages")
                        if (packages != null && packages.length() > 0) {
                            val firstPkg = packages.getJSONObject(0)
                            val product = firstPkg.optJSONObject("product")
                            val resolved = product?.optString("product_identifier", "")
                                ?: firstPkg.optString("productId", "").takeIf { it.isNotBlank() }
                                ?: firstPkg.optString("product_identifier", "").takeIf { it.isNotBlank() }
                                ?: firstPkg.optJSONObject("metadata")?.optString("product_identifier", "")
                            if (!resolved.isNullOrEmpty()) {
                                Log.w(TAG, "[BD-PURCHASE] Resolved fallback: $resolved")
                                productId = resolved
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "[BD-PURCHASE] Fallback resolution failed", e)
                    }
                    // If the ID still starts with "comp-" after the attempt, no purchase is
                    // started and the paywall stays open.
                    if (productId.startsWith("comp-")) {
                        Log.e(TAG, "[BD-PURCHASE] Cannot resolve product — aborting")
                        return
                    }
                }

                // A purchase only starts when there is a non-empty ID and the SDK is configured.
                // The call runs in a new main-thread coroutine because purchase is suspending and
                // needs the activity.
                if (productId.isNotEmpty() && io.selrator.core.SelraTor.isConfigured()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val result = io.selrator.core.SelraTor.purchase(activity, productId)
                            when (result) {
                                is PurchaseResult.Purchased -> {
                                    Log.i(TAG, "✅ Immediate paywall purchase successful: ${result.productId}")
                                    // Check handler callbacks first
                                    val handler = io.selrator.core.SelraTor.getCurrentPresentationHandler()
                                    // A missing handler or callback gives null, which, like any
                                    // value other than KEEP_OPEN, leads to the config's
                                    // post-purchase action.
                                    val handlerBehavior = handler?.onPurchaseSuccess?.invoke(result.productId)
                                    if (handlerBehavior == io.selrator.core.PostPurchaseBehavior.KEEP_OPEN) {
                                        Log.d(TAG, "Handler returned KEEP_OPEN — staying on paywall")
                                    } else {
                                        // Execute postPurchaseAction from paywall config
                                        PostPurchaseActionExecutor.execute(
                                            paywallConfig, activity, webView, onDismiss,
                                            CoroutineScope(Dispatchers.Main)
                                        )
                                    }
                                }
                                is PurchaseResult.Restored -> {
                                    // The Restored, Cancelled and Pending results are only logged,
                                    // and the paywall stays open in each case.
                                    Log.i(TAG, "✅ Immediate paywall purchase restored: ${result.productId}")
                                }
                                is PurchaseResult.Cancelled -> {
                                    Log.d(TAG, "Purchase cancelled by user")
                                }
                                is PurchaseResult.Pending -> {
                                    Log.i(TAG, "Purchase pending approval")
                                }
                                is PurchaseResult.Failed -> {
                                    Log.w(TAG, "Purchase failed: ${result.error.message}")
                                    // Only a failed purchase is shown to the user, as a short
                                    // toast with the error message.
                                    android.widget.Toast.makeText(activity, "Purchase failed: ${result.error.message}", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Purchase exception", e)
                        }
                    }
                } else {
                    Log.w(TAG, "Cannot process purchase: productId=$productId, configured=${io.selrator.core.SelraTor.isConfigured()}")
                }
            }
            override fun onRestore() {
                // When the SDK is not configured, a restore request does nothing.
                if (io.selrator.core.SelraTor.isConfigured()) {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val result = io.selrator.core.SelraTor.restorePurchases()
                            when (result) {
                                is RestoreResult.Restored -> {
                                    Log.i(TAG, "✅ Restore successful")
                                    // The paywall closes only when the restore returned at least
                                    // one item. An empty successful restore leaves it open.
                                    if (result.items.isNotEmpty()) {
                                        activity.finish()
                                        onDismiss()
                                    }
                                }
                                is RestoreResult.Failed -> {
                                    Log.w(TAG, "Restore failed: ${result.error.message}")
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Restore exception", e)
                        }
                    }
                }
            }
            // The remaining bridge actions are ignored for paywalls opened through this path.
            override fun onOpenUrl(url: String) {}
            override fun onTrackEvent(eventName: String, properties: Map<String, Any>) {}
            override fun onOpenTerms() {}
            override fun onOpenPrivacy() {}
            override fun onShowSurvey(surveyId: String) {}
            override fun onCustomEvent(eventId: String, metadata: Map<String, Any>) {}
            override fun onShare(title: String, text: String, url: String) {}
            override fun onCopyToClipboard(text: String) {}
            override fun onDeeplink(url: String) {}
            override fun onJourneyNext(stepIndex: Int?) {}
            override fun onJourneyPrevious(stepIndex: Int?) {}
            override fun onSetSelected(targetComponentId: String, selectionAction: String?) {}
        })
        
        // FAST PATH: WebView already preloaded. An object added with addJavascriptInterface reaches
        // the page only after its next load, so the pooled WebView loads the renderer again below.
        if (preloaded) {
            Log.d(TAG, "⚡ Using preloaded WebView for: $paywallId")
        } else {
            // SLOW PATH (fallback): Load on-demand, then show
            Log.d(TAG, "Loading on-demand WebView for: $paywallId")
        }
        
        // Set up WebViewClient
        webView.webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The bridge is notified before injection. Injection happens on every
                // page-finished event, so a reload re-injects the config and runs the swap again.
                bridgeRef.onPageFinished(url)
                injectConfigAndSwap(activity, webView, paywallConfig, loadingView)
            }
        }
        
        // Load renderer
        loadRendererInWebView(activity, webView)
    }
    
    /**
     * Inject paywall config and swap to WebView with fade animation.
     */
    private fun injectConfigAndSwap(
        activity: Activity,
        webView: android.webkit.WebView,
        paywallConfig: String,
        placeholder: View
    ) {
        // Base64 encode config to safely embed in JS string
        val base64Config = Base64.encodeToString(
            paywallConfig.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        
        // Use Base64 to safely embed config in JS - no escaping issues
        val injectScript = """
            (function() {
                try {
                    var config = JSON.parse(decodeURIComponent(escape(atob('$base64Config'))));
                    if (window.loadPaywallData) {
                        window.loadPaywallData(config);
                    } else if (window.paywallBridge && window.paywallBridge.loadPaywall) {
                        window.paywallBridge.loadPaywall(config);
                    }
                } catch (e) {
                    console.error('Failed to inject paywall config:', e);
                }
            })();
        """.trimIndent()
        
        // The callback runs once the script has been evaluated. The swap is posted 50 ms later on
        // the main looper, so it always runs on the UI thread after injection.
        webView.evaluateJavascript(injectScript) { _ ->
            Log.d(TAG, "Paywall config injected, swapping views")
            
            // Swap placeholder with WebView after a brief delay
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                swapToWebView(activity, webView, placeholder)
            }, 50)
        }
    }
    
    /**
     * Swap placeholder view with WebView content using the placeholder's parent.
     */
    private fun swapToWebView(activity: Activity, webView: android.webkit.WebView, placeholder: View) {
        // Prepare WebView for fade-in
        webView.visibility = View.VISIBLE
        // The WebView starts fully transparent so it can fade in under the placeholder instead of
        // appearing abruptly.
        webView.alpha = 0f
        
        // When the placeholder has no parent, there is nothing to cross-fade with, so the WebView
        // simply becomes the activity's content, fully shown, without animation.
        val parent = placeholder.parent as? android.view.ViewGroup
        if (parent == null) {
            // If placeholder isn't in a parent, just set as content view
            webView.alpha = 1f
            activity.setContentView(webView)
            return
        }
        
        // Add WebView behind placeholder, unless a swap still fading has already added it
        if (webView.parent == null) parent.addView(webView, 0)
        
        // Animate: fade out placeholder while fading in WebView
        val swapDuration = 200L
        // Both animations use the same 200 ms duration and interpolator, so the placeholder's
        // fade-out and the WebView's fade-in stay in step.
        val interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        
        // Index 0 places the WebView below the placeholder in drawing order, so the placeholder
        // covers it while fading. It is removed from the parent only when its fade ends.
        placeholder.animate()
            .alpha(0f)
            .setDuration(swapDuration)
            .setInterpolator(interpolator)
            .withEndAction {
                parent.removeView(placeholder)
            }
            .start()
        
        webView.animate()
            .alpha(1f)
            .setDuration(swapDuration)
            .setInterpolator(interpolator)
            .start()
        
        Log.d(TAG, "✅ Swapped to WebView with animation")
    }
    
    /**
     * Load unified renderer into WebView.
     * Priority: 1) Cache → 2) Bundled asset (validated with build marker)
     */
    private fun loadRendererInWebView(activity: Activity, webView: android.webkit.WebView) {
        Log.d(TAG, "[BD-IMMEDIATE] Loading renderer...")
        
        // When no cache manager is available, the cache step is skipped and the bundled asset is
        // loaded.
        val cacheManager = io.selrator.core.SelraTor.getCacheManager()
        
        // Try cache first
        cacheManager?.getCachedRenderer()?.let { cachedFile ->
            try {
                val content = cachedFile.readText()
                // A cached file is used only if its content passes the unified-renderer check. A
                // failed check or a read error falls through to the bundled asset.
                if (RendererValidator.isUnifiedRenderer(content)) {
                    Log.d(TAG, "[BD-IMMEDIATE] rendererSource=CACHED — ${cachedFile.absolutePath}")
                    webView.loadUrl("file://${cachedFile.absolutePath}")
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "[BD-IMMEDIATE] Cached renderer read failed: ${e.message}")
            }
        }
        
        // Validate bundled asset
        try {
            // The bundled asset is read here only to log whether it is valid and which build
            // marker it carries. It is loaded below whatever the result.
            val content = activity.assets.open("paywall-renderer.html").bufferedReader().use { it.readText() }
            val isValid = RendererValidator.isUnifiedRenderer(content)
            val marker = RendererValidator.extractBuildMarker(content) ?: "MISSING"
            Log.d(TAG, "[BD-IMMEDIATE] Asset valid=$isValid, marker=$marker")
            
            if (!isValid) {
                Log.e(TAG, "[BD-IMMEDIATE] ⚠️ STALE ASSET — run build:sdk + sync:android")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[BD-IMMEDIATE] Asset validation failed: ${e.message}")
        }
        
        webView.loadUrl("file:///android_asset/paywall-renderer.html")
    }
}
