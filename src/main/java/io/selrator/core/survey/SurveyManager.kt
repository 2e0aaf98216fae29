/*
 * Fetches survey definitions through the API client and keeps each decoded one in memory, so a
 * prefetch serves the later fetch_survey. Submissions go straight to the server.
 */
package io.selrator.core.survey

import android.util.Log
import io.selrator.managers.ApiClient
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads surveys by id and submits their answers.
 */
class SurveyManager(private val apiClient: ApiClient) {
    private val cache = ConcurrentHashMap<String, SurveyConfig>()

    /** The survey [surveyId], from memory when fetched before; throws when it can't be had. */
    suspend fun fetchSurvey(surveyId: String): SurveyConfig {
        cache[surveyId]?.let { return it }
        val text = apiClient.fetchSurvey(surveyId).getOrThrow()
        val config = json.decodeFromString(SurveyConfig.serializer(), text)
        cache[surveyId] = config
        Log.d(TAG, "Fetched survey $surveyId")
        return config
    }

    /** Sends [answers] for [surveyId]; throws when the server refuses them. */
    suspend fun submitSurvey(surveyId: String, answers: List<SurveyAnswer>) {
        apiClient.submitSurvey(surveyId, answers).getOrThrow()
    }

    companion object {
        private const val TAG = "SurveyManager"
        private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    }
}
