/*
 * Keeps up to five hidden, preconfigured WebViews keyed by paywall identifier, so a paywall can be
 * shown without waiting for its renderer page to load. Preloads come in two ways: initialize()
 * converts and sorts placement configs, and the paywall_fetched subscription calls
 * registerPaywall() with a strategy string. Both schedule preloadPaywall() on the main looper,
 * which creates a WebView, starts loading the renderer and stores it in an LRU map. getWebView()
 * removes an entry to hand it to the caller, and release()/releaseAll() destroy pooled views.
 * registerPaywall() does nothing until initialize() has stored the application context.
 */
package io.selrator.webview

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorModule
import io.selrator.managers.ApiClient

/**
 * WebViewPoolManager - WebView Pool for instant paywall display (Advanced Preloading)
 * Maintains hidden WebViews preloaded with paywall renderers
 *
 * Features:
 * - Configurable preloading from initialize() placements array
 * - Priority-based preloading (IMMEDIATE → HIGH → LOW)
 * - Multi-device metadata on preloaded entries
 */
object WebViewPoolManager : SelraTor.WebViewPoolManagerInterface, SelraTorModule {
    override val name = "WebViewPool"
    override val version = "1.0.0"

    override fun configure(config: SelraTorConfig) {}
    /**
     * Resetting the module destroys every pooled WebView and clears the initialized flag, so a
     * later initialize() preloads again.
     */
    override fun reset() { releaseAll() }
    override fun setNetworkClient(client: ApiClient) {}
    private const val TAG = "WebViewPoolManager"
    /**
     * Upper bound enforced by removeEldestEntry below; inserting a sixth paywall evicts one.
     */
    private const val MAX_POOL_SIZE = 5

    // Preloaded WebViews storage (simple LRU eviction)
    private val preloadedViews = object : LinkedHashMap<String, PreloadedWebView>(MAX_POOL_SIZE, 0.75f, true) {
        // The map is built with accessOrder = true, so get() and re-put of a key move an entry to
        // the end; isPreloaded() and peekPreloaded() therefore count as use. When an insert pushes
        // size to 6, the least recently accessed entry is dropped and its WebView destroyed here,
        // since nothing else still holds it.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PreloadedWebView>): Boolean {
            if (size > MAX_POOL_SIZE) {
                Log.d(TAG, "🗑 Evicting LRU paywall from pool: ${eldest.key}")
                // A failing destroy is only logged, and the entry is still removed.
                try { eldest.value.webView.destroy() } catch (e: Exception) { Log.w(TAG, "Error destroying evicted WebView", e) }
                return true
            }
            return false
        }
    }
    /**
     * Set only inside the main-looper task posted by initialize(), and cleared by releaseAll().
     */
    private var isInitialized = false
    private var applicationContext: Context? = null

    // Event bus subscription — kept as a property so the subscription is retained
    // for the lifetime of the singleton.
    //
    // `paywall_fetched` carries the paywall identifier + its preload strategy.
    // We auto-dispatch preloading here so configured strategies
    // (on_first_paywall / delayed / immediate) take effect without the caller
    // needing to register the paywall itself.
    private val paywallFetchedSubscriptionId: String = SelraTorEventBus.subscribe("paywall_fetched") { event ->
        val paywallId = event.properties["identifier"] as? String ?: return@subscribe
        // An empty identifier would become an empty map key, so such events are ignored.
        if (paywallId.isEmpty()) return@subscribe
        val strategy = event.properties["strategy"] as? String
        // Accepting any Number lets Long or Double payloads through; for example 750.0 becomes
        // 750.
        val delayMs = (event.properties["delayMs"] as? Number)?.toInt()
        registerPaywall(paywallId, strategy, delayMs)
    }

    // Placement configuration for preloading
    data class PlacementConfig(
        val placementId: String,
        val paywallId: String,
        val preloadPriority: PreloadPriority,
        val isImmediate: Boolean = false
    )

    enum class PreloadPriority {
        IMMEDIATE,  // Preload on SDK init
        HIGH,
        LOW
    }

    // Preloaded WebView wrapper with multi-device metadata
    data class PreloadedWebView(
        val webView: WebView,
        val paywallId: String,
        val isRendered: Boolean,
        val createdAt: Long,
        val priority: PreloadPriority,
        // Multi-device support
        val multiConfig: Map<String, Any?>? = null,
        val currentCategory: String = "phone_portrait"
    )

    /**
     * Register a paywall for deferred preloading. Called from the
     * `paywall_fetched` EventBus subscription.
     *
     * Strategies:
     *  - `immediate`          → preload now on the main looper
     *  - `on_first_paywall`   → preload after ~100ms (so the render pipeline
     *                           has time to settle before we start WebView work)
     *  - `delayed`            → preload after `delayMs` (fallback 500ms)
     *  - `disabled`           → no preload
     *
     * Idempotent — paywalls already in the pool are skipped.
     */
    fun registerPaywall(paywallId: String, strategy: String?, delayMs: Int? = null) {
        /**
         * The stored application context is needed to build WebViews from event callbacks, which
         * carry no Context of their own.
         */
        val ctx = applicationContext
        if (ctx == null) {
            Log.w(TAG, "registerPaywall($paywallId, $strategy): no application context — call initialize() first")
            return
        }

        /**
         * Null or empty strategies fall back to on_first_paywall; matching is case-insensitive, so
         * "Immediate" selects the immediate branch.
         */
        val effective = (strategy ?: "").lowercase().ifEmpty { "on_first_paywall" }
        // Normalize the camelCase strategy value.
        val normalized = when (effective) {
            "onfirstpaywall" -> "on_first_paywall"
            else -> effective
        }

        /**
         * The check runs at call time, so only views already stored are skipped; containsKey does
         * not change the LRU order.
         */
        if (preloadedViews.containsKey(paywallId)) {
            Log.d(TAG, "registerPaywall: $paywallId already preloaded — skipping")
            return
        }

        when (normalized) {
            "disabled" -> {
                Log.d(TAG, "registerPaywall: $paywallId strategy=disabled — not preloading")
                return
            }
            "immediate" -> {
                // The paywall identifier doubles as the placement identifier, since event-driven
                // preloads have no placement.
                val config = PlacementConfig(paywallId, paywallId, PreloadPriority.IMMEDIATE)
                Log.d(TAG, "registerPaywall: $paywallId strategy=immediate — preloading on main looper")
                Handler(Looper.getMainLooper()).post { preloadPaywall(ctx, config) }
            }
            "delayed" -> {
                val config = PlacementConfig(paywallId, paywallId, PreloadPriority.LOW)
                // A missing delay becomes 500 ms; for example delayMs = 2000 schedules the preload
                // two seconds later.
                val delay = (delayMs ?: 500).toLong()
                Log.d(TAG, "registerPaywall: $paywallId strategy=delayed — preloading after ${delay}ms")
                Handler(Looper.getMainLooper()).postDelayed({ preloadPaywall(ctx, config) }, delay)
            }
            else -> {
                // on_first_paywall + unknown strategies — small delay lets the
                // render pipeline settle before we spin up a WebView.
                val config = PlacementConfig(paywallId, paywallId, PreloadPriority.HIGH)
                Log.d(TAG, "registerPaywall: $paywallId strategy=on_first_paywall — preloading after 100ms")
                // Any unrecognized strategy also lands here and gets HIGH priority.
                Handler(Looper.getMainLooper()).postDelayed({ preloadPaywall(ctx, config) }, 100)
            }
        }
    }

    /**
     * Initialize the pool with placement configurations.
     * Preloads paywalls based on priority.
     */
    override fun initialize(context: Context, placements: List<SelraTor.PlacementConfig>, apiKey: String, onReady: () -> Unit) {
        // Cache application context for later registerPaywall() calls (event bus
        // auto-dispatch path uses this to create hidden WebViews).
        applicationContext = context.applicationContext
        // Repeat calls still refresh the context above and invoke onReady, but schedule no new
        // preloads.
        if (isInitialized) {
            Log.d(TAG, "Already initialized, skipping")
            onReady()
            return
        }

        // Convert SelraTor.PlacementConfig to local PlacementConfig
        val localPlacements = placements.map { placement ->
            PlacementConfig(
                placementId = placement.placementId,
                paywallId = placement.paywallId,
                preloadPriority = when (placement.preloadPriority) {
                    SelraTor.PreloadPriority.IMMEDIATE -> PreloadPriority.IMMEDIATE
                    SelraTor.PreloadPriority.HIGH -> PreloadPriority.HIGH
                    SelraTor.PreloadPriority.LOW -> PreloadPriority.LOW
                },
                isImmediate = placement.isImmediate
            )
        }.sortedBy { it.preloadPriority.ordinal } // IMMEDIATE first
        ImmediatePaywallHandler.storeImmediatePaywallIds(context, localPlacements)

        Log.d(TAG, "Initializing with ${localPlacements.size} placements")

        // All preloading runs in one posted task because WebViews must be created on the main
        // thread; initialize() itself returns before any preload happens.
        Handler(Looper.getMainLooper()).post {
            // IMMEDIATE priority - preload now
            val immediatePlacements = localPlacements.filter { it.preloadPriority == PreloadPriority.IMMEDIATE }
            immediatePlacements.forEach { placement ->
                Log.d(TAG, "Preloading IMMEDIATE paywall: ${placement.paywallId}")
                preloadPaywall(context.applicationContext, placement)
            }

            // onReady fires after the IMMEDIATE placements have started loading but before any
            // HIGH or LOW preload is scheduled to run.
            isInitialized = true
            onReady()

            // Remaining priorities - preload with staggered 100ms delays
            val remainingPlacements = localPlacements.filter { it.preloadPriority != PreloadPriority.IMMEDIATE }
            remainingPlacements.forEachIndexed { index, placement ->
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d(TAG, "Preloading ${placement.preloadPriority} paywall: ${placement.paywallId}")
                    preloadPaywall(context.applicationContext, placement)
                }, (index + 1) * 100L)
            }
        }
    }

    private fun preloadPaywall(context: Context, config: PlacementConfig) {
        val webView = createHiddenWebView(context)
        // Loading is only started here; the entry is stored right after, without waiting for the
        // page to finish.
        loadRendererWithConfig(context, webView, config.paywallId)
        registerPreloaded(webView, config)
    }

    /**
     * Register a pre-loaded WebView
     */
    private fun registerPreloaded(
        webView: WebView,
        config: PlacementConfig
    ) {
        // Storing under an existing key replaces that entry, destroying its WebView, and counts as
        // access; a new key may trigger eviction.
        preloadedViews.put(config.paywallId, PreloadedWebView(
            webView = webView,
            paywallId = config.paywallId,
            isRendered = true,
            createdAt = System.currentTimeMillis(),
            priority = config.preloadPriority
        ))?.webView?.destroy()

        Log.d(TAG, "✅ Preloaded paywall: ${config.paywallId}")
    }

    /**
     * Get a preloaded WebView for a paywall (instant display).
     * The WebView is removed from the pool; lifecycle is handled by the caller.
     */
    fun getWebView(context: Context, paywallId: String): WebView {
        // Check preloaded pool first (remove to transfer ownership)
        val preloaded = preloadedViews.remove(paywallId)

        // Removal transfers ownership, so the pool will never destroy this view; the caller must.
        if (preloaded != null) {
            Log.d(TAG, "⚡ Using preloaded WebView for: $paywallId")
            return preloaded.webView
        }

        Log.d(TAG, "Creating on-demand WebView for: $paywallId")
        // The on-demand view has the pool's settings but no WebViewClient and no page loaded; the
        // caller loads content.
        return createHiddenWebView(context)
    }

    /**
     * Check if a paywall is preloaded and ready
     */
    override fun isPreloaded(paywallId: String): Boolean {
        // Also marks the entry as recently used because of the access-ordered map.
        return preloadedViews[paywallId]?.isRendered == true
    }

    /**
     * Get a preloaded WebView without removing it from pool
     */
    fun peekPreloaded(paywallId: String): PreloadedWebView? {
        return preloadedViews[paywallId]
    }

    /**
     * Release all pooled WebViews
     */
    override fun releaseAll() {
        Log.d(TAG, "Releasing ${preloadedViews.size} preloaded WebViews")
        // Each destroy is wrapped on its own, so one failure does not stop the rest from being
        // destroyed.
        preloadedViews.values.forEach { preloaded ->
            try {
                preloaded.webView.destroy()
            } catch (e: Exception) {
                Log.w(TAG, "Error destroying WebView", e)
            }
        }
        preloadedViews.clear()
        // Clearing the flag lets a later initialize() preload its placements again.
        isInitialized = false
    }

    /**
     * Release a specific paywall's preloaded WebView
     */
    fun release(paywallId: String) {
        // The entry is removed before destroy(), so it leaves the pool even if destroy() throws.
        val preloaded = preloadedViews.remove(paywallId)
        if (preloaded != null) {
            try {
                preloaded.webView.destroy()
                Log.d(TAG, "Released preloaded WebView: $paywallId")
            } catch (e: Exception) {
                Log.w(TAG, "Error destroying WebView for $paywallId", e)
            }
        }
    }

    /**
     * Get pool stats
     */
    fun getStats(): Map<String, Any> = mapOf(
        "isInitialized" to isInitialized,
        "preloadedCount" to preloadedViews.size,
        "preloadedIds" to preloadedViews.keys.toList(),
        "oldestAge" to (preloadedViews.values.maxOfOrNull {
            // With an empty pool maxOfOrNull yields null and the value falls back to 0.
            System.currentTimeMillis() - it.createdAt
        } ?: 0L)
    )

    // ============================================
    // PRIVATE HELPERS
    // ============================================

    private fun createHiddenWebView(context: Context): WebView {
        // Needs a Context that can create views; preloads pass the application context, so the
        // pool holds no Activity, and getWebView passes its caller's.
        return WebView(context).apply {
            // Critical WebView settings for paywall rendering
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // LOAD_DEFAULT uses cached resources when they are valid and the network
                // otherwise.
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = true
                allowContentAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = false
                displayZoomControls = false
                mediaPlaybackRequiresUserGesture = false

                // MIXED_CONTENT_ALWAYS_ALLOW appeared in API 21, hence the version guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
            }

            // Hidden state
            visibility = View.GONE
            // The view stays GONE until a caller attaches and shows it; the hardware layer applies
            // once it is drawn.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Disable long click
            isLongClickable = false
            // Returning true consumes the long press, so no text-selection or context menu
            // appears.
            setOnLongClickListener { true }
        }
    }

    private fun loadRendererWithConfig(context: Context, webView: WebView, paywallId: String) {
        // Set PaywallWebViewClient to handle paywall-specific URLs
        webView.webViewClient = PaywallWebViewClient(paywallId)

        // Priority: Check cache first
        val cachedRenderer = SelraTor.getCacheManager()?.getCachedRenderer()
        if (cachedRenderer != null) {
            try {
                val content = cachedRenderer.readText()
                // A cached file is used only if it passes the unified-renderer check; a failed
                // check or read error falls through to the bundled asset.
                if (RendererValidator.isUnifiedRenderer(content)) {
                    Log.d(TAG, "[BD-POOL] rendererSource=CACHED — ${cachedRenderer.absolutePath}")
                    webView.loadUrl("file://${cachedRenderer.absolutePath}")
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "[BD-POOL] Cached renderer read failed: ${e.message}")
            }
        }

        // Validate the bundled asset
        try {
            // This read is diagnostic only: whatever the result, the bundled asset is loaded
            // below, and a read failure is only logged.
            val assetContent = context.assets.open("paywall-renderer.html").bufferedReader().use { it.readText() }
            val isValid = RendererValidator.isUnifiedRenderer(assetContent)
            val marker = RendererValidator.extractBuildMarker(assetContent)
            Log.d(TAG, "[BD-POOL] Asset valid=$isValid, marker=${marker ?: "MISSING"}")
            if (!isValid) {
                Log.e(TAG, "[BD-POOL] ⚠️ STALE ASSET — run build:sdk + sync:android")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[BD-POOL] Asset validation failed: ${e.message}")
        }

        // Fallback to bundled asset
        Log.d(TAG, "[BD-POOL] Loading bundled asset renderer")
        webView.loadUrl("file:///android_asset/paywall-renderer.html")
    }
}
