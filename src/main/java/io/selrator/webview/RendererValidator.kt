/*
 * Checks renderer HTML text for marker strings expected in the unified renderer build and logs
 * diagnostics about what it finds. The File and ByteArray overloads decode their input as UTF-8
 * and hand the text to the String check. Only the required signatures and a bridge global decide
 * the result. A missing build marker or missing product binding text only produces warnings. The
 * object holds no state, so calls can happen in any order.
 */
package io.selrator.webview

import android.util.Log
import java.io.File

/**
 * Validates that renderer assets are the correct "unified" build.
 */
object RendererValidator {
    private const val TAG = "RendererValidator"
    
    // Signatures from the unified renderer
    private val UNIFIED_SIGNATURES = listOf(
        "paywall-root",
        "packagesCount"
    )
    
    // Bridge globals - at least one must be present
    private val BRIDGE_SIGNATURES = listOf(
        "paywallBridge",
        "loadPaywallData"
    )
    
    /**
     * Validates if the given HTML content is the unified renderer.
     */
    fun isUnifiedRenderer(content: String): Boolean {
        // This is a plain substring test, so a signature appearing anywhere in the text counts,
        // including inside comments or strings; every entry must be found.
        val missingSignatures = UNIFIED_SIGNATURES.filter { it !in content }
        // One bridge name is enough, unlike the unified signatures, which all must be present.
        val hasBridge = BRIDGE_SIGNATURES.any { it in content }
        val hasBuildMarker = content.contains("bd-renderer-build")
        
        Log.d(TAG, "[BD-VALIDATE] contentLen=${content.length}, " +
                "missingSignatures=$missingSignatures, " +
                "hasBridge=$hasBridge, " +
                "hasBuildMarker=$hasBuildMarker")
        
        // These checks only log; the verdict is computed separately at the return.
        if (missingSignatures.isNotEmpty()) {
            Log.e(TAG, "[BD-VALIDATE] INVALID: Missing signatures: $missingSignatures")
        }
        
        if (!hasBridge) {
            Log.e(TAG, "[BD-VALIDATE] INVALID: No bridge globals found")
        }
        
        // A missing build marker never fails validation; it only prints a warning banner.
        if (!hasBuildMarker) {
            Log.e(TAG, "[BD-VALIDATE] ╔══════════════════════════════════════════════════════════╗")
            Log.e(TAG, "[BD-VALIDATE] ║  WARNING: No bd-renderer-build marker                    ║")
            Log.e(TAG, "[BD-VALIDATE] ║  Asset may be from old build pipeline.                   ║")
            Log.e(TAG, "[BD-VALIDATE] ║  Run: cd packages/paywall-renderer && npm run build:sdk  ║")
            Log.e(TAG, "[BD-VALIDATE] ║       npm run sync:android                               ║")
            Log.e(TAG, "[BD-VALIDATE] ╚══════════════════════════════════════════════════════════╝")
        } else {
            // Extract and log the build marker value
            val markerValue = extractBuildMarker(content)
            // The marker word can be present while the regex still fails, for example when the
            // value uses single quotes, so a fallback text is logged.
            Log.d(TAG, "[BD-VALIDATE] Build marker: ${markerValue ?: "found but not parseable"}")
        }
        
        // Also check for product binding diagnostics (BD-PRODUCTS marker)
        val hasProductBindingLogic = content.contains("BD-PRODUCTS") || 
                                      content.contains("configPackages")
        // This is also advisory and does not affect the returned result.
        if (!hasProductBindingLogic) {
            Log.w(TAG, "[BD-VALIDATE] WARNING: No product binding diagnostics found — bundle may be stale")
        }
        
        // For example, text with "paywall-root", "packagesCount" and "loadPaywallData" but no
        // build marker returns true, after logging the marker warning.
        return missingSignatures.isEmpty() && hasBridge
    }
    
    /**
     * Extract the build marker content from HTML (for logging/debugging).
     * Returns null if the marker is not found.
     */
    fun extractBuildMarker(content: String): String? {
        // Given `name="bd-renderer-build" content="abc"`, the closing quote and the space are
        // consumed by the character class, and "abc" is captured. Any other attribute placed
        // between the two breaks the match and yields null.
        val regex = """bd-renderer-build["\s]+content="([^"]+)"""".toRegex()
        val match = regex.find(content)
        return match?.groupValues?.get(1)
    }
    
    /**
     * Validates a renderer asset file.
     */
    fun isUnifiedRenderer(file: File): Boolean {
        // A missing or zero-length file returns false before any read is attempted.
        if (!file.exists() || file.length() == 0L) {
            Log.e(TAG, "[BD-VALIDATE] File does not exist or is empty: ${file.absolutePath}")
            return false
        }
        
        Log.d(TAG, "[BD-VALIDATE] Validating file: ${file.absolutePath} (${file.length()} bytes)")
        
        // The whole file is read into memory as a single string.
        val content = file.readText(Charsets.UTF_8)
        return isUnifiedRenderer(content)
    }
    
    /**
     * Validates renderer from a byte array (for in-memory content).
     */
    fun isUnifiedRenderer(bytes: ByteArray): Boolean {
        // Byte sequences that are not valid UTF-8 become replacement characters rather than
        // causing an exception.
        val content = String(bytes, Charsets.UTF_8)
        return isUnifiedRenderer(content)
    }
}
