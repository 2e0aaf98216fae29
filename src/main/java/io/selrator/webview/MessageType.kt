/*
 * Lists the message kinds exchanged between the web layer and the native SDK, and turns the raw
 * type strings the web side sends into enum values. Parsing first normalises the string to an
 * upper-case, underscore-separated constant name. If that names no constant, it falls back to a
 * small table of alias spellings, and anything else yields null.
 */
package io.selrator.webview

/**
 * Standard message types between native SDK and web layer
 */
enum class MessageType {
    // Web -> Native
    /** Execute purchase */
    PURCHASE,
    /** Restore purchases */
    RESTORE,
    /** Close paywall */
    CLOSE,
    /** Open external URL */
    OPEN_URL,
    /** Open terms of service */
    OPEN_TERMS,
    /** Open privacy policy */
    OPEN_PRIVACY,
    /** Show another paywall */
    SHOW_PAYWALL,
    /** Show survey inline */
    SHOW_SURVEY,
    /** Fetch survey definition */
    FETCH_SURVEY,
    /** Submit survey completion */
    SUBMIT_SURVEY,
    /** Execute deep link */
    DEEPLINK,
    /** Native share */
    SHARE,
    /** Copy to clipboard */
    COPY_CLIPBOARD,
    /** Custom analytics event */
    CUSTOM_EVENT,
    /** Track analytics event with properties */
    TRACK,
    /** State changed notification */
    STATE_CHANGED,
    /** Navigate journey to next step */
    JOURNEY_NEXT,
    /** Navigate journey to previous step */
    JOURNEY_PREVIOUS,
    /** Set/toggle selection state for components */
    SET_SELECTED,
    /** Trigger haptic feedback (JS-bridge haptic) */
    HAPTIC,

    // Action bridge messages
    /** Web actions runtime ready */
    READY,
    /** Error from web actions layer */
    ERROR,

    // Subscription and account messages
    /** Open the platform's native subscription management flow */
    MANAGE_SUBSCRIPTION,
    /** Request a refund for a product */
    REQUEST_REFUND,
    /** Upgrade the user's active subscription */
    UPGRADE_SUBSCRIPTION,
    /** Downgrade the user's active subscription */
    DOWNGRADE_SUBSCRIPTION,
    /** Initiate OAuth */
    OAUTH,

    /** Metadata-driven action trigger */
    EXECUTE_ACTION;

    companion object {
        /**
         * Returns null rather than throwing for unknown input. For example, "open-url" normalises
         * to "OPEN_URL" and matches directly, while "dismiss" fails the direct match and maps to
         * CLOSE through the alias table.
         */
        fun fromString(value: String): MessageType? {
            // Try direct match first
            return try {
                // valueOf throws IllegalArgumentException when no constant has this name, and the
                // catch turns that into the alias lookup. Aliases such as "native_share" need the
                // table because their normalised form "NATIVE_SHARE" names no constant, so the
                // direct match fails.
                valueOf(value.uppercase().replace("-", "_"))
            } catch (e: Exception) {
                // Try common variations
                when (value.lowercase()) {
                    "native_share" -> SHARE
                    "copy_to_clipboard" -> COPY_CLIPBOARD
                    "funnel_next" -> JOURNEY_NEXT
                    "funnel_previous" -> JOURNEY_PREVIOUS
                    "state_change" -> STATE_CHANGED
                    "track_event" -> TRACK
                    "open_terms" -> OPEN_TERMS
                    "open_privacy" -> OPEN_PRIVACY
                    "set_selected" -> SET_SELECTED
                    "dismiss" -> CLOSE
                    else -> null
                }
            }
        }
    }
}
