/*
 * Parses a JSON bridge message into an immutable SelratorMessage. fromJson reads the version,
 * resolves the required type through MessageType.fromString, copies the top-level payload entries
 * into a map and builds an optional MessageMeta. Any failure throws, so no partial message is
 * returned.
 */
package io.selrator.webview

import org.json.JSONObject

/**
 * Represents a message exchanged over the Selrator bridge.
 *
 * @property version The message protocol version
 * @property type The type of message
 * @property payload The message payload data
 * @property meta Optional metadata for tracking and context
 */
data class SelratorMessage(
    val version: Int,
    val type: MessageType,
    val payload: Map<String, Any?>,
    val meta: MessageMeta? = null,
) {
    companion object {
        /**
         * Creates a SelratorMessage from a JSON string
         * @param json The JSON string to parse
         * @return The parsed SelratorMessage
         * @throws IllegalArgumentException if the message type is unknown
         */
        fun fromJson(json: String): SelratorMessage {
            val jsonObject = JSONObject(json)
            
            // A missing or non-numeric version becomes 1.
            val version = jsonObject.optInt("version", 1)
            // getString throws JSONException when type is absent, so a message without a type
            // never reaches the type lookup.
            val typeString = jsonObject.getString("type")
            val type = MessageType.fromString(typeString) 
                ?: throw IllegalArgumentException("Unknown message type: $typeString")
            
            val payload = mutableMapOf<String, Any?>()
            val payloadObject = jsonObject.optJSONObject("payload")
            payloadObject?.let {
                val keys = it.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Values are stored as org.json produced them, so nested objects and arrays
                    // stay JSONObject or JSONArray, and a JSON null stays JSONObject.NULL rather
                    // than Kotlin null.
                    payload[key] = it.get(key)
                }
            }
            
            val metaObject = jsonObject.optJSONObject("meta")
            // String fields turn both a missing key and an empty string into null, while numeric
            // and boolean fields are null only when the key is absent.
            val meta = metaObject?.let {
                MessageMeta(
                    componentId = it.optString("componentId").ifEmpty { null },
                    timestamp = if (it.has("timestamp")) it.getLong("timestamp") else null,
                    requestId = it.optString("requestId").ifEmpty { null },
                    hapticFeedback = if (it.has("hapticFeedback")) it.getBoolean("hapticFeedback") else null,
                    hapticType = it.optString("hapticType").ifEmpty { null },
                    transition = it.optString("transition").ifEmpty { null },
                    transitionDuration = if (it.has("transitionDuration")) it.getLong("transitionDuration") else null,
                    nonce = it.optString("nonce").ifEmpty { null }
                )
            }
            
            return SelratorMessage(version, type, payload, meta)
        }
    }
}
