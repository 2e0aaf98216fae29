package io.selrator.webview

/**
 * Message metadata from JS bridge
 */
data class MessageMeta(
    val componentId: String? = null,
    val timestamp: Long? = null,
    val requestId: String? = null,
    /** Whether the message should trigger a haptic */
    val hapticFeedback: Boolean? = null,
    /** Haptic type literal (when hapticFeedback === true) */
    val hapticType: String? = null,
    /** Transition metadata from JS bridge */
    val transition: String? = null,
    /** Transition duration in milliseconds */
    val transitionDuration: Long? = null,
    /** Message nonce */
    val nonce: String? = null
)
