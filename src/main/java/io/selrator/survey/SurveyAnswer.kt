/*
 * One answer to a survey question, as sent to the server.
 */
package io.selrator.survey

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The answer to [questionId]: a chosen choice, text, a number or a JSON object. */
@Serializable
data class SurveyAnswer(
    val questionId: String,
    val choiceId: String? = null,
    val answerText: String? = null,
    val answerNumber: Double? = null,
    val answerJson: Map<String, JsonElement>? = null
)
