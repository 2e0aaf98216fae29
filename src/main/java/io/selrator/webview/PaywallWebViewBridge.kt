/*
 * Receives JSON messages that paywall JavaScript posts through one injected Android interface,
 * checks where they came from, and routes each one by its type to a PaywallMessageListener or to
 * local Android actions such as opening links, sharing, copying to the clipboard and haptics. Each
 * postMessage call first checks the last recorded page URL against a prefix list. It then parses
 * the message and, once nonce enforcement is on, requires the per-instance nonce that the script
 * injected by onPageFinished stamps into every outgoing message. Purchases and subscription
 * changes are rate-limited through timestamps held on the instance. Survey requests go to a
 * SurveyManager on a coroutine scope, and the results are written back into the page as
 * Base64-wrapped script. The expected order is setup, then onPageFinished after each page load,
 * then cleanup when the WebView is discarded.
 */
package io.selrator.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView

import io.selrator.core.survey.SurveyManager
import io.selrator.managers.HapticManager
import io.selrator.managers.HapticType
import io.selrator.survey.SurveyConfig

import java.security.SecureRandom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView Bridge for receiving unified postMessage calls from paywall JavaScript.
 *
 * - Single `AndroidBridge.postMessage(json)` call receives all messages
 * - Messages typed by `type` field, routed to PaywallMessageListener
 * - Meta block for nonce and haptic feedback
 */
@Suppress("unused")
class PaywallWebViewBridge(
    private val context: Context,
    private val listener: PaywallMessageListener,
    private var webViewRef: WebView? = null,
    private val surveyManager: SurveyManager? = null
) {
    /**
     * Runs survey fetches and submissions on the main thread. SupervisorJob keeps one failed
     * coroutine from cancelling the others, and each launch below also catches its own exceptions.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Client-side rate-limit for paid-action messages: at most one accepted
     * purchase per 2 seconds.
     */
    private val PURCHASE_DEBOUNCE_MS = 2_000L

    /**
     * Written and read on the JavaScript bridge thread. Zero means no purchase has been accepted
     * yet, so the first check compares the limit against the time since boot.
     */
    @Volatile
    private var lastPurchaseAtMs = 0L

    /**
     * Upgrade and downgrade messages share this limit, so an upgrade followed by a downgrade
     * within two seconds is rate-limited as if both were the same action.
     */
    private val SUB_CHANGE_DEBOUNCE_MS = 2_000L

    /**
     * Time of the last accepted upgrade or downgrade, in elapsedRealtime milliseconds. Rejected
     * calls leave it unchanged, so a burst of calls cannot keep pushing the window forward.
     */
    @Volatile
    private var lastSubChangeAtMs = 0L

    /**
     * Per-instance nonce minted on construction. The wrapper injected in
     * onPageFinished stamps it into `meta.nonce` of every message the page
     * posts; once enforcement is active, incoming messages must carry a
     * matching `meta.nonce` to be accepted.
     */
    val sessionNonce: String = run {
        // 24 random bytes encode to exactly 32 Base64 characters with no padding, because 24 is a
        // multiple of 3. The URL-safe alphabet uses only letters, digits, '-' and '_', so the
        // value can sit inside the single-quoted JavaScript string in onPageFinished without
        // escaping.
        val bytes = ByteArray(24) // 192 bits of entropy
        SecureRandom().nextBytes(bytes)
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP).trim()
    }

    /**
     * Last observed page URL. Bridge calls are rejected while it is set to a
     * URL that is not on the allowlist.
     */
    @Volatile
    private var currentPageUrl: String? = null

    /**
     * URL prefixes from which bridge calls are accepted.
     */
    private val allowedUrlPrefixes = listOf(
        "file:///android_asset/paywall-renderer",
        "file://"
    )

    /**
     * Nonce enforcement gate. Once true, any postMessage that does not carry
     * a matching `meta.nonce` is rejected. Set when the nonce wrapper script
     * has been evaluated in onPageFinished, or via markNonceEnforcementActive.
     */
    @Volatile
    private var nonceEnforced: Boolean = false

    /**
     * Lets the host record the page URL apart from onPageFinished, so postMessage can apply the
     * URL check from that point. Passing null lets every message through the URL check until a URL
     * is set again.
     */
    fun setCurrentPageUrl(url: String?) {
        currentPageUrl = url
    }

    /**
     * Turns on nonce enforcement without waiting for the wrapper callback. Nothing in this class
     * sets the flag back to false, so enforcement stays on for the rest of the bridge's life.
     */
    fun markNonceEnforcementActive() {
        nonceEnforced = true
    }

    /**
     * Re-inject the nonce-aware postMessage wrapper into the currently-loaded
     * page.
     *
     * Idempotent — guarded by `window.__BD_BRIDGE_WRAPPED__`.
     */
    fun onPageFinished(url: String?) {
        // The URL is recorded even when no WebView is attached, so the URL check in postMessage
        // still follows navigation.
        currentPageUrl = url
        val wv = webViewRef ?: return
        // Wraps AndroidBridge.postMessage in the page so that every message gets meta.nonce added.
        // If the page's JSON fails to parse, the original string is forwarded untouched and lacks
        // a nonce, so postMessage rejects it once enforcement is on. The __BD_BRIDGE_WRAPPED__
        // flag lives on window, so each new page load starts unwrapped and needs this call again.
        val wrapper = """
            (function() {
              try {
                if (!window.AndroidBridge || typeof AndroidBridge.postMessage !== 'function') return;
                if (window.__BD_BRIDGE_WRAPPED__) return;
                var nonce = '$sessionNonce';
                var orig = AndroidBridge.postMessage.bind(AndroidBridge);
                AndroidBridge.postMessage = function(json) {
                  try {
                    var msg = JSON.parse(json);
                    msg.meta = msg.meta || {};
                    msg.meta.nonce = nonce;
                    orig(JSON.stringify(msg));
                  } catch (e) {
                    orig(json);
                  }
                };
                window.__BD_BRIDGE_WRAPPED__ = true;
              } catch (e) {
                console.error('[BD-WEBVIEW] Nonce wrapper install failed: ' + e.message);
              }
            })();
        """.trimIndent()
        // The callback runs on the UI thread after the script has been evaluated. postMessage
        // reads the flag on the JavaScript bridge thread, which is why the flag is @Volatile.
        wv.evaluateJavascript(wrapper) {
            // The wrapper script has been evaluated; from now on every
            // incoming message must present the nonce.
            nonceEnforced = true
        }
    }

    /**
     * Cancel any pending coroutines started by the bridge. Safe to call
     * multiple times.
     */
    fun cleanup() {
        // After cancel, later launch calls in handleFetchSurvey and handleSubmitSurvey start
        // coroutines that are already cancelled, and their bodies do not run. Surveys are then
        // neither fetched nor submitted, while message routing itself keeps working.
        scope.cancel()
    }

    /**
     * Unified postMessage method called from JavaScript.
     * This is the single entry point for all renderer communication.
     */
    @JavascriptInterface
    fun postMessage(json: String) {
        // Reject calls made while the WebView is on a non-allowlisted page.
        val pageUrl = currentPageUrl
        // A null URL passes this check. Otherwise the page URL must start with one of the
        // prefixes; an https page, for instance, is rejected before its JSON is even parsed.
        if (pageUrl != null && allowedUrlPrefixes.none { pageUrl.startsWith(it) }) {
            android.util.Log.w(
                "BD-WEBVIEW",
                "[BD-WEBVIEW] Rejected bridge message — current page URL not on allowlist: ${pageUrl.take(120)}"
            )
            listener.onError("FORBIDDEN_ORIGIN", "Bridge call from non-allowed URL", null)
            return
        }

        try {
            // Parsing comes before the nonce check because the nonce is read from the parsed meta
            // block.
            val message = SelratorMessage.fromJson(json)

            // Enforce the nonce only after the nonce wrapper has been
            // injected. Before that, messages arrive on the raw
            // AndroidBridge.postMessage and have no nonce to present.
            val incomingNonce = message.meta?.nonce
            // A missing nonce and a wrong nonce are treated alike; the difference shows only in
            // the log text.
            if (incomingNonce == null || !constantTimeEquals(incomingNonce, sessionNonce)) {
                if (nonceEnforced) {
                    android.util.Log.w(
                        "BD-WEBVIEW",
                        "[BD-WEBVIEW] Rejected bridge message — nonce ${if (incomingNonce == null) "missing" else "mismatch"}; type=${message.type}"
                    )
                    listener.onError("FORBIDDEN_NONCE", "Bridge nonce missing or invalid", null)
                    return
                } else {
                    // Pre-enforcement window: accepted because the wrapper
                    // that hands out the nonce hasn't been installed yet.
                    android.util.Log.d(
                        "BD-WEBVIEW",
                        "[BD-WEBVIEW] Pre-enforcement bridge message accepted (nonce ${if (incomingNonce == null) "missing" else "mismatch"}); type=${message.type}"
                    )
                }
            }

            // Only messages that passed the URL check, and the nonce check when it is enforced,
            // reach routing.
            handleMessage(message)
        } catch (e: Exception) {
            // Besides parse failures, any exception thrown while routing also lands here and is
            // reported as PARSE_ERROR. This includes an exception raised inside a listener
            // callback.
            println("[SelraTor] ❌ Failed to parse message: ${e.message}")
            listener.onError("PARSE_ERROR", e.message ?: "Unknown parse error", null)
        }
    }

    /**
     * Timing-safe nonce comparison: XOR every character and OR the result so
     * a single mismatch poisons the whole comparison.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Strings of different lengths fail at once. Strings of equal length are always scanned to
        // the end, whichever position differs.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) {
            // Example: comparing 'abc' with 'abd' leaves diff at 0 for the first two characters,
            // then ORs in 99 xor 100 = 7. diff ends at 7, so the result is false.
            diff = diff or (a[i].code xor b[i].code)
        }
        return diff == 0
    }

    /**
     * Runs on the JavaScript bridge thread, so every listener callback and local action below is
     * invoked on that thread. Most types return without calling onError when a required field is
     * missing. PURCHASE is the only type that reports INVALID_PAYLOAD.
     */
    private fun handleMessage(message: SelratorMessage) {
        // Trigger haptic if requested in meta
        message.meta?.hapticFeedback?.let { shouldVibrate ->
            if (shouldVibrate) {
                // Haptics fire before routing, so they still happen if the message is then
                // rejected for a bad payload or by a rate limit. A HAPTIC message with this flag
                // set vibrates twice.
                triggerHaptic(message.meta.hapticType)
            }
        }

        when (message.type) {
            MessageType.PURCHASE -> {
                // Enforce payload shape before forwarding.
                val productId = (message.payload["productIdentifier"] as? String)?.takeIf { it.isNotBlank() }
                val packageId = (message.payload["packageId"] as? String)?.takeIf { it.isNotBlank() }
                if (productId == null && packageId == null) {
                    android.util.Log.w(
                        "BD-PURCHASE",
                        "[BD-PURCHASE] Rejected PURCHASE message — missing productIdentifier and packageId; " +
                            "payloadKeys=${message.payload.keys}"
                    )
                    listener.onError(
                        "INVALID_PAYLOAD",
                        "PURCHASE requires productIdentifier or packageId",
                        null
                    )
                    return
                }

                // Client-side debounce. Use elapsedRealtime() instead of
                // wall-clock so a user adjusting their system time cannot
                // bypass the rate-limit — system clock changes don't affect
                // it (they affect currentTimeMillis but not elapsedRealtime).
                val nowMs = android.os.SystemClock.elapsedRealtime()
                // Example: a purchase accepted at 10_000 ms sets the mark. Another at 11_000 ms
                // gives 1_000 < 2_000 and is dropped without an error callback. One at 12_500 ms
                // gives 2_500, so it is accepted and moves the mark to 12_500.
                if (nowMs - lastPurchaseAtMs < PURCHASE_DEBOUNCE_MS) {
                    android.util.Log.w(
                        "BD-PURCHASE",
                        "[BD-PURCHASE] Rate-limited PURCHASE — ${nowMs - lastPurchaseAtMs}ms " +
                            "since last accepted call (min ${PURCHASE_DEBOUNCE_MS}ms)"
                    )
                    return
                }
                // The mark moves only for accepted calls, and only after payload validation, so
                // invalid payloads do not use up the window.
                lastPurchaseAtMs = nowMs

                android.util.Log.d(
                    "BD-PURCHASE",
                    "[BD-PURCHASE] Bridge received purchase — " +
                        "payloadKeys=${message.payload.keys}, hasProductId=${productId != null}"
                )
                // metadata is the whole payload, so it also contains productIdentifier, packageId
                // and offeringId themselves.
                listener.onPurchase(
                    productIdentifier = productId,
                    packageId = packageId,
                    offeringId = message.payload["offeringId"] as? String,
                    metadata = message.payload  // Pass full payload as metadata
                )
            }
            MessageType.RESTORE -> {
                println("[SelraTor] 🔄 Restore")
                listener.onRestore()
            }
            MessageType.CLOSE -> {
                println("[SelraTor] ❌ Close")
                listener.onClose()
            }
            MessageType.OPEN_URL -> {
                // A missing or non-string url drops the message silently. The listener is notified
                // after openUrl whether the URL was opened, rejected by its scheme, or failed to
                // start.
                val url = message.payload["url"] as? String ?: return
                println("[SelraTor] 🌐 Open URL: $url")
                openUrl(url)
                listener.onOpenUrl(url)
            }
            MessageType.OPEN_TERMS -> {
                println("[SelraTor] 📋 Open Terms")
                listener.onOpenTerms()
            }
            MessageType.OPEN_PRIVACY -> {
                println("[SelraTor] 🔒 Open Privacy")
                listener.onOpenPrivacy()
            }
            MessageType.SHOW_PAYWALL -> {
                val paywallId = message.payload["paywallId"] as? String ?: return
                println("[SelraTor] 📄 Show paywall: $paywallId")
                listener.onShowPaywall(paywallId)
            }
            MessageType.SHOW_SURVEY -> {
                val surveyId = message.payload["surveyId"] as? String ?: return
                println("[SelraTor] 📊 Show survey: $surveyId")
                listener.onShowSurvey(surveyId)
            }
            MessageType.FETCH_SURVEY -> {
                val surveyId = message.payload["surveyId"] as? String ?: return
                // The request id is taken from the payload first and from meta second. Without
                // either, the request is dropped, because the reply carries the id in
                // meta.requestId.
                val requestId = (message.payload["requestId"] as? String)
                    ?: message.meta?.requestId
                    ?: return

                android.util.Log.d("BD-SURVEY", "[BD-SURVEY] Bridge received fetch_survey surveyId=$surveyId requestId=$requestId")
                handleFetchSurvey(surveyId, requestId)
            }
            MessageType.SUBMIT_SURVEY -> {
                val surveyId = message.payload["surveyId"] as? String ?: return

                android.util.Log.d("BD-SURVEY", "[BD-SURVEY] Bridge received submit_survey surveyId=$surveyId")
                // The whole payload is passed so that handleSubmitSurvey can read the answers
                // array from it.
                handleSubmitSurvey(surveyId, message.payload)
            }
            MessageType.DEEPLINK -> {
                val url = message.payload["url"] as? String ?: return
                println("[SelraTor] 🔗 Deeplink: $url")
                // Deeplinks are opened the same way as OPEN_URL. They do NOT
                // bypass the scheme allowlist.
                openUrl(url)
                // As with OPEN_URL, the listener hears about the deeplink even if openUrl refused
                // it.
                listener.onDeeplink(url)
            }
            MessageType.SHARE -> {
                // Missing fields become empty strings instead of dropping the message, so a share
                // with only a url still goes ahead.
                val title = message.payload["title"] as? String ?: ""
                val text = message.payload["text"] as? String ?: ""
                val url = message.payload["url"] as? String ?: ""
                println("[SelraTor] 📤 Share")
                share(title, text, url)
                listener.onShare(title, text, url)
            }
            MessageType.COPY_CLIPBOARD -> {
                val text = message.payload["text"] as? String ?: return
                println("[SelraTor] 📋 Copy to clipboard")
                copyToClipboard(text)
                listener.onCopyToClipboard(text)
            }
            MessageType.CUSTOM_EVENT -> {
                // eventId takes precedence over id. The full payload is passed along so the
                // listener can read any extra fields.
                val eventId = (message.payload["eventId"] as? String) ?: (message.payload["id"] as? String) ?: return
                println("[SelraTor] ⚡ Custom event: $eventId")
                listener.onCustomEvent(eventId, message.payload)
            }
            MessageType.TRACK -> {
                val eventName = message.payload["eventName"] as? String ?: return
                // properties is used only when the payload holds a JSONObject; any other value,
                // including an array, yields null.
                val properties = (message.payload["properties"] as? JSONObject)?.toMap()
                println("[SelraTor] 📊 Track: $eventName")
                listener.onTrack(eventName, properties)
            }
            MessageType.STATE_CHANGED -> {
                val key = message.payload["key"] as? String ?: return
                // value and previousValue are forwarded as whatever raw type the payload holds,
                // and either may be null.
                val value = message.payload["value"]
                val previousValue = message.payload["previousValue"]
                println("[SelraTor] 🔄 State changed: $key = $value")
                listener.onStateChanged(key, value, previousValue)
            }
            MessageType.JOURNEY_NEXT -> {
                // Any JSON number is accepted and truncated toward zero by toInt, so 2.7 becomes
                // 2. A missing or non-numeric value passes null.
                val stepIndex = (message.payload["stepIndex"] as? Number)?.toInt()
                println("[SelraTor] ⏭️ Journey next (stepIndex=$stepIndex)")
                listener.onJourneyNext(stepIndex)
            }
            MessageType.JOURNEY_PREVIOUS -> {
                val stepIndex = (message.payload["stepIndex"] as? Number)?.toInt()
                println("[SelraTor] ⏮️ Journey previous (stepIndex=$stepIndex)")
                listener.onJourneyPrevious(stepIndex)
            }
            MessageType.SET_SELECTED -> {
                val targetComponentId = message.payload["targetComponentId"] as? String ?: return
                val selectionAction = message.payload["selectionAction"] as? String
                println("[SelraTor] ☑️ Set selected: $targetComponentId ($selectionAction)")
                listener.onSetSelected(targetComponentId, selectionAction)
            }
            MessageType.HAPTIC -> {
                // Explicit haptic request from payload
                val type = message.payload["type"] as? String ?: "medium"
                triggerHaptic(type)
            }
            MessageType.READY -> {
                // The full payload goes along with the version so the listener can read other
                // fields of the ready message.
                val version = message.payload["version"] as? String ?: "unknown"
                println("[SelraTor] ✅ Paywall ready (v$version)")
                listener.onReady(version, message.payload)
            }
            MessageType.ERROR -> {
                val code = message.payload["code"] as? String ?: "UNKNOWN"
                val errorMessage = message.payload["message"] as? String ?: "Unknown error"
                println("[SelraTor] ❌ Error: $code - $errorMessage")
                // details is forwarded only when it is a nested object, and its entries stay as
                // raw org.json values.
                listener.onError(code, errorMessage, (message.payload["details"] as? JSONObject)?.toMap())
            }
            MessageType.MANAGE_SUBSCRIPTION -> {
                println("[SelraTor] 🛠️ manage_subscription")
                listener.onManageSubscription()
            }
            MessageType.REQUEST_REFUND -> {
                // The identifier is forwarded as it stands, or as null when absent, and no rate
                // limit applies.
                val productId = message.payload["productIdentifier"] as? String
                println("[SelraTor] ↩️ request_refund productId=$productId")
                listener.onRequestRefund(productId)
            }
            MessageType.UPGRADE_SUBSCRIPTION -> {
                // A blank or missing target product stops the change before the rate limit, so
                // such calls do not use up the shared window.
                val newId = (message.payload["newProductIdentifier"] as? String)?.takeIf { it.isNotBlank() }
                if (newId == null) {
                    android.util.Log.w(
                        "BD-WEBVIEW",
                        "Rejected upgrade_subscription — missing newProductIdentifier"
                    )
                    return
                }
                val nowMs = android.os.SystemClock.elapsedRealtime()
                // Same two-second rule as purchases, but on lastSubChangeAtMs, which downgrades
                // also use.
                if (nowMs - lastSubChangeAtMs < SUB_CHANGE_DEBOUNCE_MS) {
                    android.util.Log.w(
                        "BD-WEBVIEW",
                        "[BD-SUBMGT] Rate-limited upgrade_subscription — ${nowMs - lastSubChangeAtMs}ms " +
                            "since last accepted call (min ${SUB_CHANGE_DEBOUNCE_MS}ms)"
                    )
                    return
                }
                lastSubChangeAtMs = nowMs
                listener.onUpgradeSubscription(
                    currentProductIdentifier = message.payload["currentProductIdentifier"] as? String,
                    newProductIdentifier = newId,
                )
            }
            MessageType.DOWNGRADE_SUBSCRIPTION -> {
                // Mirrors the upgrade branch, including the shared timestamp.
                val newId = (message.payload["newProductIdentifier"] as? String)?.takeIf { it.isNotBlank() }
                if (newId == null) {
                    android.util.Log.w(
                        "BD-WEBVIEW",
                        "Rejected downgrade_subscription — missing newProductIdentifier"
                    )
                    return
                }
                val nowMs = android.os.SystemClock.elapsedRealtime()
                if (nowMs - lastSubChangeAtMs < SUB_CHANGE_DEBOUNCE_MS) {
                    android.util.Log.w(
                        "BD-WEBVIEW",
                        "[BD-SUBMGT] Rate-limited downgrade_subscription — ${nowMs - lastSubChangeAtMs}ms " +
                            "since last accepted call (min ${SUB_CHANGE_DEBOUNCE_MS}ms)"
                    )
                    return
                }
                lastSubChangeAtMs = nowMs
                listener.onDowngradeSubscription(
                    currentProductIdentifier = message.payload["currentProductIdentifier"] as? String,
                    newProductIdentifier = newId,
                )
            }
            MessageType.OAUTH -> {
                // Provider comes from the payload, component id from meta.
                val provider = message.payload["provider"] as? String ?: ""
                val componentId = message.meta?.componentId ?: ""
                listener.onOAuth(provider, componentId)
            }
            MessageType.EXECUTE_ACTION -> {
                // Renderer-minted composite action, dispatched to
                // listener.onExecuteAction with the full payload.
                val paywallId = message.payload["paywallId"] as? String
                // A componentId in the payload takes precedence over the one in meta. With
                // neither, an empty string is passed.
                val componentId = (message.payload["componentId"] as? String)
                    ?: message.meta?.componentId
                    ?: ""
                val actionType = message.payload["actionType"] as? String ?: ""
                // idempotencyKey is forwarded unchanged and may be null; nothing here deduplicates
                // on it.
                val idempotencyKey = message.payload["idempotencyKey"] as? String
                listener.onExecuteAction(
                    paywallId, componentId, actionType, idempotencyKey, message.payload
                )
            }
        }
    }

    /**
     * Called for both OPEN_URL and DEEPLINK. Failures are printed and never reported to the
     * listener.
     */
    internal fun openUrl(url: String) {
        // Re-validate the scheme here so a bridge call can't open intent://
        // or other disallowed URLs. Only http/https/mailto/tel/sms are
        // permitted.
        if (!isAllowedUrlScheme(url)) {
            android.util.Log.w(
                "BD-WEBVIEW",
                "[BD-WEBVIEW] Rejected openUrl with disallowed scheme: ${url.take(60)}"
            )
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The context is a plain Context and may not be an Activity. Starting an activity from
            // a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // If no app can handle the URI, the resulting exception is caught below and only
            // printed.
            context.startActivity(intent)
        } catch (e: Exception) {
            println("[SelraTor] ❌ Failed to open URL: ${e.message}")
        }
    }

    /**
     * Scheme allowlist for bridge OPEN_URL / DEEPLINK routing. Anything
     * outside this set is rejected. javascript:, data:, intent:, file:
     * never reach the Intent system.
     */
    private fun isAllowedUrlScheme(url: String): Boolean {
        val scheme = try {
            // The scheme is lowercased, so an uppercase 'HTTPS:' prefix is allowed. A bare host
            // name with no scheme yields null and is rejected.
            Uri.parse(url).scheme?.lowercase()
        } catch (_: Exception) {
            null
        } ?: return false
        return scheme in setOf("http", "https", "mailto", "tel", "sms")
    }

    private fun share(title: String, text: String, url: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                if (title.isNotEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, title)
                }
                // Text and url are joined by a newline only when both are present. 'Hi' plus a url
                // gives 'Hi', a newline, then the url. A url alone is sent with no leading
                // newline, and if both are empty an empty string is sent.
                val content = buildString {
                    if (text.isNotEmpty()) append(text)
                    if (url.isNotEmpty()) {
                        if (isNotEmpty()) append("\n")
                        append(url)
                    }
                }
                putExtra(Intent.EXTRA_TEXT, content)
            }
            // The chooser gets NEW_TASK for the same non-Activity context reason as openUrl, and
            // its title is 'Share' when no title was given.
            val chooser = Intent.createChooser(intent, title.ifEmpty { "Share" })
            chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(chooser)
        } catch (e: Exception) {
            println("[SelraTor] ❌ Failed to share: ${e.message}")
        }
    }

    private fun copyToClipboard(text: String) {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is fixed; only the text comes from the page.
            val clip = ClipData.newPlainText("SelraTor", text)
            clipboard.setPrimaryClip(clip)
        } catch (e: Exception) {
            println("[SelraTor] ❌ Failed to copy: ${e.message}")
        }
    }

    private fun triggerHaptic(type: String?) {
        try {
            // Any value other than the three names, including null, falls back to MEDIUM.
            val hapticType = when (type) {
                "light" -> HapticType.LIGHT
                "medium" -> HapticType.MEDIUM
                "heavy" -> HapticType.HEAVY
                else -> HapticType.MEDIUM
            }
            // A new HapticManager is built for every trigger; exceptions from it are only printed.
            val haptic = HapticManager(context)
            haptic.trigger(hapticType)
        } catch (e: Exception) {
            println("[SelraTor] ⚠️ Haptic feedback failed: ${e.message}")
        }
    }

    // ─────────────────────────────────────────────────
    // MARK: - Survey
    // ─────────────────────────────────────────────────

    private fun handleFetchSurvey(surveyId: String, requestId: String) {
        // Both values are copied into locals so the null checks still hold inside the coroutine.
        val sm = surveyManager
        val wv = webViewRef

        if (sm == null || wv == null) {
            android.util.Log.e("BD-SURVEY", "[BD-SURVEY] SurveyManager or WebView not available for fetch_survey")
            return
        }

        // Work runs on the Main dispatcher of the bridge scope. On any failure the page receives
        // no survey_data reply for this requestId.
        scope.launch {
            try {
                val config = sm.fetchSurvey(surveyId)
                val configJson = surveyConfigToJson(config).toString()

                // Build the response envelope JSON
                val responseJson = """
                    {"version":1,"type":"survey_data","payload":{"data":$configJson},"meta":{"requestId":"$requestId"}}
                """.trimIndent()

                // Inject via Base64 to avoid escaping issues
                val bytes = responseJson.toByteArray(Charsets.UTF_8)
                // NO_WRAP keeps the standard Base64 output on one line, so it stays a valid
                // single-quoted JavaScript string literal.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

                wv.post {
                    // atob yields one character per UTF-8 byte. escape turns those characters into
                    // %XX sequences, and decodeURIComponent decodes them as UTF-8. So 'é', sent as
                    // bytes C3 A9, becomes '%C3%A9' and then 'é' again. The reply is handed to
                    // window.selrator.receive only if that object exists.
                    val js = "(function(){try{var j=decodeURIComponent(escape(atob('$base64')));window.selrator&&window.selrator.receive(j);}catch(e){console.error('[BD-SURVEY] Base64 decode failed:'+e.message);}})();"
                    wv.evaluateJavascript(js, null)
                }

                android.util.Log.d("BD-SURVEY", "[BD-SURVEY] Survey config injected (base64) for surveyId=$surveyId")
            } catch (e: Exception) {
                android.util.Log.e("BD-SURVEY", "[BD-SURVEY] Failed to fetch survey: ${e.message}", e)
            }
        }
    }

    /** Top-level entries of a nested payload object, as the listeners take them. */
    private fun JSONObject.toMap() = keys().asSequence().associateWith { get(it) }

    /** Converts a JsonElement to a native value suitable for JSONObject.put(). */
    private fun jsonElementToOrgJson(element: JsonElement): Any = when (element) {
        is JsonObject -> JSONObject(element.toString())
        is JsonArray -> JSONArray(element.toString())
        is JsonPrimitive -> when {
            // Quoted JSON strings stay strings even when they look like numbers. Other primitives
            // are tried as a boolean, then a Long, then a Double: true stays a Boolean, 42 becomes
            // a Long, 1.5 becomes a Double, and anything else is kept as its text.
            element.isString -> element.content
            else -> {
                // Try to preserve numeric/boolean types
                element.content.toBooleanStrictOrNull()
                    ?: element.content.toLongOrNull()
                    ?: element.content.toDoubleOrNull()
                    ?: element.content
            }
        }
        else -> JSONObject.NULL
    }

    /** Converts a [SurveyConfig] to a JSONObject for sending to the renderer. */
    private fun surveyConfigToJson(config: SurveyConfig): JSONObject {
        // Builds the renderer's survey shape by hand. Config fields keep their snake_case names
        // except mobileDisplay, and the values of nested JsonObject maps pass through
        // jsonElementToOrgJson.
        val json = JSONObject()
        json.put("id", config.id)
        json.put("name", config.name)
        // org.json removes a key when put is given a Kotlin null, so JSONObject.NULL is used
        // instead. The renderer then always sees the key, with an explicit null.
        json.put("description", config.description ?: JSONObject.NULL)
        json.put("type", config.type)

        // Settings (JsonObject → JSONObject with proper types)
        val settingsObj = JSONObject()
        // Each settings value is converted separately, so numbers and booleans keep their JSON
        // types.
        for ((k, v) in config.settings) { settingsObj.put(k, jsonElementToOrgJson(v)) }
        json.put("settings", settingsObj)

        // Pages
        val pagesArr = JSONArray()
        for (page in config.pages) {
            val pageObj = JSONObject()
            pageObj.put("id", page.id)
            pageObj.put("title", page.title ?: JSONObject.NULL)
            pageObj.put("description", page.description ?: JSONObject.NULL)
            // Pages, questions, choices and rules are written in the order the config lists them;
            // the *_order fields are copied, not used for sorting.
            pageObj.put("page_order", page.page_order)

            val pageSettings = JSONObject()
            for ((k, v) in page.settings) { pageSettings.put(k, jsonElementToOrgJson(v)) }
            pageObj.put("settings", pageSettings)

            // Questions
            val questionsArr = JSONArray()
            for (q in page.questions) {
                val qObj = JSONObject()
                qObj.put("id", q.id)
                qObj.put("type", q.type)
                qObj.put("text", q.text)
                qObj.put("description", q.description ?: JSONObject.NULL)
                qObj.put("is_required", q.is_required)
                qObj.put("question_order", q.question_order)

                val qConfig = JSONObject()
                for ((k, v) in q.config) { qConfig.put(k, jsonElementToOrgJson(v)) }
                qObj.put("config", qConfig)

                val qSettings = JSONObject()
                for ((k, v) in q.settings) { qSettings.put(k, jsonElementToOrgJson(v)) }
                qObj.put("settings", qSettings)

                // Choices
                val choicesArr = JSONArray()
                for (c in q.choices) {
                    val cObj = JSONObject()
                    cObj.put("id", c.id)
                    cObj.put("label", c.label)
                    cObj.put("value", c.value ?: JSONObject.NULL)
                    cObj.put("is_other", c.is_other)
                    cObj.put("choice_order", c.choice_order)
                    choicesArr.put(cObj)
                }
                qObj.put("choices", choicesArr)

                // Logic rules
                val rulesArr = JSONArray()
                for (r in q.logic_rules) {
                    val rObj = JSONObject()
                    rObj.put("id", r.id)
                    val condObj = JSONObject()
                    for ((k, v) in r.condition) { condObj.put(k, jsonElementToOrgJson(v)) }
                    rObj.put("condition", condObj)
                    rObj.put("action_type", r.action_type)
                    rObj.put("target_id", r.target_id ?: JSONObject.NULL)
                    rObj.put("rule_order", r.rule_order)
                    rulesArr.put(rObj)
                }
                qObj.put("logic_rules", rulesArr)

                questionsArr.put(qObj)
            }
            pageObj.put("questions", questionsArr)
            pagesArr.put(pageObj)
        }
        json.put("pages", pagesArr)

        // mobile_display
        val md = config.mobile_display
        if (md != null) {
            val mdObj = JSONObject()
            mdObj.put("displayStyle", md.displayStyle ?: JSONObject.NULL)
            mdObj.put("allowScrolling", md.allowScrolling ?: JSONObject.NULL)
            mdObj.put("interceptBackButton", md.interceptBackButton ?: JSONObject.NULL)
            mdObj.put("accessControl", md.accessControl ?: JSONObject.NULL)
            mdObj.put("safeAreaInsets", md.safeAreaInsets ?: JSONObject.NULL)

            // Unlike mobileDisplay itself, a missing sheetConfig, popupConfig or drawerConfig
            // leaves its key out instead of writing null.
            md.sheetConfig?.let { sc ->
                val scObj = JSONObject()
                scObj.put("heightPercent", sc.heightPercent ?: JSONObject.NULL)
                scObj.put("cornerRadius", sc.cornerRadius ?: JSONObject.NULL)
                mdObj.put("sheetConfig", scObj)
            }
            md.popupConfig?.let { pc ->
                val pcObj = JSONObject()
                pcObj.put("widthPercent", pc.widthPercent ?: JSONObject.NULL)
                pcObj.put("heightPercent", pc.heightPercent ?: JSONObject.NULL)
                pcObj.put("cornerRadius", pc.cornerRadius ?: JSONObject.NULL)
                mdObj.put("popupConfig", pcObj)
            }
            md.drawerConfig?.let { dc ->
                val dcObj = JSONObject()
                dcObj.put("widthPercent", dc.widthPercent ?: JSONObject.NULL)
                dcObj.put("cornerRadius", dc.cornerRadius ?: JSONObject.NULL)
                mdObj.put("drawerConfig", dcObj)
            }
            json.put("mobileDisplay", mdObj)
        } else {
            // A config with no display settings still sends the key, set to null.
            json.put("mobileDisplay", JSONObject.NULL)
        }

        return json
    }

    private fun handleSubmitSurvey(surveyId: String, payload: Map<String, Any?>) {
        // A missing or non-array answers field is treated as an empty list, and entries that are
        // not objects are skipped by optJSONObject.
        val answersArray = payload["answers"] as? JSONArray ?: JSONArray()
        val answersList = (0 until answersArray.length()).mapNotNull { answersArray.optJSONObject(it)?.toMap() }

        // An exception thrown while converting answers here propagates back to postMessage and is
        // reported as PARSE_ERROR before the listener is called.
        val answers = answersList.map { SurveyAnswerBridgeMapper.fromBridgeMap(it) }

        // Notify SDK consumer listener
        listener.onSubmitSurvey(surveyId, answers)

        // Auto-submit to server
        val sm = surveyManager ?: return
        // By this point the listener has already been told. Submission to SurveyManager is
        // best-effort, and an empty answer list is still submitted. Without a SurveyManager, the
        // listener call is all that happens.
        scope.launch {
            try {
                sm.submitSurvey(surveyId, answers)
                android.util.Log.d("BD-SURVEY", "[BD-SURVEY] Survey submitted for surveyId=$surveyId answers=${answers.size}")
            } catch (e: Exception) {
                android.util.Log.e("BD-SURVEY", "[BD-SURVEY] Failed to submit survey: ${e.message}", e)
            }
        }
    }

    /**
     * setup registers the bridge under BRIDGE_NAME and passes the WebView in, so onPageFinished
     * and survey replies have a WebView to work with.
     */
    companion object {
        /** Name used in addJavascriptInterface */
        const val BRIDGE_NAME = "AndroidBridge"

        /** Set up the bridge on a WebView with a message listener and optional SurveyManager */
        fun setup(
            webView: WebView,
            context: Context,
            listener: PaywallMessageListener,
            surveyManager: SurveyManager? = null
        ): PaywallWebViewBridge {
            val bridge = PaywallWebViewBridge(context, listener, webView, surveyManager)
            // The page sees the object as window.AndroidBridge, the name the nonce wrapper in
            // onPageFinished looks for. The returned bridge still needs onPageFinished or
            // markNonceEnforcementActive before any nonce is enforced.
            webView.addJavascriptInterface(bridge, BRIDGE_NAME)
            println("[SelraTor] ✅ WebView bridge setup (v2.0 unified postMessage)")
            return bridge
        }

        /** Set up the bridge using the simpler PaywallActionListener interface */
        fun setup(
            webView: WebView,
            context: Context,
            listener: PaywallActionListener,
            surveyManager: SurveyManager? = null
        ): PaywallWebViewBridge {
            // Wraps the simpler listener in PaywallActionListenerAdapter and defers to the
            // overload above.
            return setup(webView, context, PaywallActionListenerAdapter(listener), surveyManager)
        }
    }
}
