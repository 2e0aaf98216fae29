/*
 * Turns a loosely typed bridge map into a SurveyAnswer by checking each camelCase key before its
 * snake_case twin. Absent or wrongly typed fields become null, except questionId, which falls back
 * to an empty string.
 */
package io.selrator.webview

import io.selrator.survey.SurveyAnswer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Normalizes [PaywallMessageListener.onSubmitSurvey] bridge payloads into [SurveyAnswer].
 *
 * Accepts **camelCase** keys (`questionId`, `choiceId`, `answerText`, `answerNumber`,
 * `answerJson`) as well as their snake_case variants.
 */
object SurveyAnswerBridgeMapper {

    /**
     * The snake_case key is read only when the camelCase value is null. A non-String camelCase
     * questionId therefore gives "" and does not fall back. A number arrives as a Double, "3.5"
     * becomes 3.5, and "abc" becomes null.
     */
    fun fromBridgeMap(map: Map<String, Any?>): SurveyAnswer =
        SurveyAnswer(
            questionId = (map["questionId"] ?: map["question_id"]) as? String ?: "",
            choiceId = (map["choiceId"] ?: map["choice_id"]) as? String,
            answerText = (map["answerText"] ?: map["answer_text"]) as? String,
            answerNumber = when (val raw = map["answerNumber"] ?: map["answer_number"]) {
                is Number -> raw.toDouble()
                is String -> raw.toDoubleOrNull()
                else -> null
            },
            answerJson = parseAnswerJson(map["answerJson"] ?: map["answer_json"])
        )

    /**
     * Parses a JSON string, a map, or any other value's string form into a JSON object;
     * returns null when the result is not a JSON object or parsing fails.
     */
    private fun parseAnswerJson(raw: Any?): Map<String, JsonElement>? {
        if (raw == null) return null
        return try {
            // Maps are serialized through org.json first, so nested maps become JSON text that the
            // kotlinx parser can read.
            val jsonString = when (raw) {
                is String -> raw
                is Map<*, *> -> JSONObject(raw).toString()
                else -> raw.toString()
            }
            val element = Json.parseToJsonElement(jsonString)
            // Valid JSON that is not an object, such as "[1,2]", gives null.
            element as? JsonObject
        } catch (_: Exception) {
            // Malformed input is swallowed, so a bad answerJson never stops the rest of the answer
            // from mapping.
            null
        }
    }
}
