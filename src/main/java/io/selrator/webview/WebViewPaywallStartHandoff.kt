/*
 * Passes paywall start payloads within one process. put stores a payload under a fresh random UUID
 * string and returns that token, and take removes the entry, so each token works only once.
 */
package io.selrator.webview

import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID

/**
 * In-process handoff of paywall start payloads: a payload is stored under a random
 * key and can be taken out once with that key.
 */
internal object WebViewPaywallStartHandoff {
    data class Payload(
        val configJson: String,
        val enableLogging: Boolean,
    )

    // Oldest entries are dropped once more than this many are pending.
    private const val MAX_ENTRIES = 8

    /**
     * The true argument makes this an access-ordered LinkedHashMap inside a synchronized wrapper.
     * When a put brings the size to 9, the least recently accessed entry is dropped.
     */
    private val pending = Collections.synchronizedMap(object : LinkedHashMap<String, Payload>(
        MAX_ENTRIES,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Payload>): Boolean {
            return size > MAX_ENTRIES
        }
    })

    fun put(payload: Payload): String {
        val token = UUID.randomUUID().toString()
        pending[token] = payload
        return token
    }

    fun take(key: String): Payload? {
        // An unknown or already taken key returns null.
        return pending.remove(key)
    }
}
