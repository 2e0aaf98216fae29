/*
 * JSON-over-HTTP client for the SelraTor API. Each call is one request made with HttpURLConnection
 * on Dispatchers.IO, carrying the API key in the X-API-Key header. A non-2xx answer or an I/O
 * error becomes a failed Result holding the server's error message.
 */
package io.selrator.managers

import android.net.Uri
import android.util.Log
import io.selrator.survey.SurveyAnswer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the API at [baseUrl] with [apiKey].
 */
class ApiClient(private val baseUrl: String, private val apiKey: String) {

    /**
     * Executes a component action on the server. The answer's top-level fields are returned as a
     * map; nested objects stay org.json values.
     */
    suspend fun executeAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>?
    ): Result<Map<String, Any?>> {
        val body = JSONObject()
            .put("paywallId", paywallId ?: JSONObject.NULL)
            .put("componentId", componentId)
            .put("actionType", actionType)
            .put("idempotencyKey", idempotencyKey ?: JSONObject.NULL)
            .put("metadata", metadata?.let { JSONObject(it) } ?: JSONObject.NULL)
        return request("POST", "actions/execute", body).map { toMap(JSONObject(it)) }
    }

    /** The paywall JSON text, as WebViewPaywallActivity takes it for rendererJson. */
    suspend fun fetchPaywall(paywallId: String): Result<String> =
        request("GET", "paywalls/${Uri.encode(paywallId)}", null)

    /** The survey definition JSON text. */
    suspend fun fetchSurvey(surveyId: String): Result<String> =
        request("GET", "surveys/${Uri.encode(surveyId)}", null)

    /** Sends a survey's answers; the server's answer is returned as a map. */
    suspend fun submitSurvey(surveyId: String, answers: List<SurveyAnswer>): Result<Map<String, Any?>> {
        val answersJson = Json.encodeToString(ListSerializer(SurveyAnswer.serializer()), answers)
        val body = JSONObject().put("answers", JSONArray(answersJson))
        return request("POST", "surveys/${Uri.encode(surveyId)}/responses", body).map { toMap(JSONObject(it)) }
    }

    private suspend fun request(method: String, path: String, body: JSONObject?): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = method
                    conn.connectTimeout = TIMEOUT_MS
                    conn.readTimeout = TIMEOUT_MS
                    conn.setRequestProperty("X-API-Key", apiKey)
                    conn.setRequestProperty("Accept", "application/json")
                    if (body != null) {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    val code = conn.responseCode
                    val ok = code in 200..299
                    val text = (if (ok) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    if (!ok) throw IOException(errorMessage(code, text))
                    text
                } finally {
                    conn.disconnect()
                }
            }.onFailure { Log.w(TAG, "$method /$path failed: ${it.message}") }
        }

    /** The server's "error" field when the body carries one, else the status code. */
    private fun errorMessage(code: Int, text: String): String =
        try {
            JSONObject(text).optString("error").ifEmpty { null }
        } catch (_: Exception) {
            null
        } ?: "HTTP $code"

    private fun toMap(obj: JSONObject): Map<String, Any?> =
        obj.keys().asSequence().associateWith { key -> obj.opt(key).takeIf { it != JSONObject.NULL } }

    companion object {
        private const val TAG = "ApiClient"
        private const val TIMEOUT_MS = 15_000
    }
}
