/*
 * Stand-in for the SelraTor API server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on the port the caller gives (0 for any), started
 * in-process by tests or by a local app pointed at it through SelraTorConfig.apiBaseUrl. It serves
 * the paywall and survey definitions stored as class path resources (paywalls/<id>.json,
 * surveys/<id>.json), refuses requests without the API key, stores submitted survey answers and
 * executes actions, keeping each result under its idempotency key.
 *
 * Endpoints (all need the X-API-Key header):
 * - GET  /paywalls/<id>            the paywall JSON
 * - GET  /surveys/<id>             the survey definition
 * - POST /surveys/<id>/responses   {"answers":[...]} -> {"surveyId","received","stored"}
 * - POST /actions/execute          {"paywallId","componentId","actionType","idempotencyKey","metadata"}
 */
package io.selrator.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.net.InetSocketAddress

/**
 * The API server, answering requests that carry [apiKey].
 */
class ApiServerStandIn(private val apiKey: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val answers = mutableMapOf<String, MutableList<JsonElement>>()
    private val actionResults = mutableMapOf<String, JsonObject>()
    private var actionCount = 0

    /** The address to use as the API base URL. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                val (code, body) = handle(ex)
                val bytes = body.toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            } finally {
                ex.close()
            }
        }
    }

    fun start(): ApiServerStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    /** The answers stored so far for [surveyId]. */
    @Synchronized
    fun answersFor(surveyId: String): List<JsonElement> = answers[surveyId].orEmpty().toList()

    @Synchronized
    private fun handle(ex: HttpExchange): Pair<Int, String> {
        if (ex.requestHeaders.getFirst("X-API-Key") != apiKey) return 401 to errorBody("Invalid API key")
        val parts = ex.requestURI.path.trim('/').split('/')
        val method = ex.requestMethod
        return when {
            method == "GET" && parts.size == 2 && parts[0] in setOf("paywalls", "surveys") ->
                stored(parts[0], parts[1])?.let { 200 to it } ?: (404 to errorBody("Unknown ${parts[0]} id ${parts[1]}"))
            method == "POST" && parts.size == 3 && parts[0] == "surveys" && parts[2] == "responses" ->
                submit(parts[1], readJson(ex))
            method == "POST" && parts == listOf("actions", "execute") -> execute(readJson(ex))
            else -> 404 to errorBody("No route for $method ${ex.requestURI.path}")
        }
    }

    private fun submit(surveyId: String, body: JsonObject?): Pair<Int, String> {
        if (stored("surveys", surveyId) == null) return 404 to errorBody("Unknown surveys id $surveyId")
        val received = body?.get("answers") as? JsonArray ?: return 400 to errorBody("answers array is required")
        val list = answers.getOrPut(surveyId) { mutableListOf() }
        list.addAll(received)
        return 200 to buildJsonObject {
            put("surveyId", surveyId)
            put("received", received.size)
            put("stored", list.size)
        }.toString()
    }

    private fun execute(body: JsonObject?): Pair<Int, String> {
        body ?: return 400 to errorBody("A JSON object body is required")
        val componentId = text(body, "componentId")
        val actionType = text(body, "actionType")
        if (componentId == null || actionType == null) {
            return 400 to errorBody("componentId and actionType are required")
        }
        val key = text(body, "idempotencyKey")
        key?.let { actionResults[it] }?.let { return 200 to it.toString() }
        actionCount++
        val result = buildJsonObject {
            put("actionId", "action_$actionCount")
            put("status", "executed")
            put("actionType", actionType)
            put("componentId", componentId)
            put("paywallId", text(body, "paywallId"))
        }
        if (key != null) actionResults[key] = result
        return 200 to result.toString()
    }

    private fun stored(kind: String, id: String): String? =
        javaClass.getResourceAsStream("/$kind/$id.json")?.bufferedReader()?.use { it.readText() }

    private fun readJson(ex: HttpExchange): JsonObject? = try {
        Json.parseToJsonElement(ex.requestBody.bufferedReader().use { it.readText() }) as? JsonObject
    } catch (_: Exception) {
        null
    }

    private fun text(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun errorBody(message: String): String = buildJsonObject { put("error", message) }.toString()
}
