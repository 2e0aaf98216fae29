/*
 * Runs paywalls against a local API server that expects the same key the SDK is configured with,
 * and checks the page messages that depend on the backend: execute_action results per idempotency
 * key, a survey fetch answered after the server has stopped, survey answers reaching the server
 * with normalized keys, and a renderer found in the cache directory being loaded from there. setUp
 * points SelraTorConfig.apiBaseUrl at the server, and each paywall JSON comes from the SDK's
 * apiClient fetching pw_test from it. tearDown stops the server and resets the SDK.
 */
package io.selrator.managers

import android.webkit.WebView
import io.selrator.TestPage
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.stubs.ApiServerStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Started when the test instance is built, so the server is running before setUp hands its
     * baseUrl to the SDK.
     */
    private val server = ApiServerStandIn("test-key").start()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = SelraTor.configure(app, "test-key", SelraTorConfig(apiBaseUrl = server.baseUrl))

    @After
    fun tearDown() {
        server.stop()
        TestPage.resetSdk()
    }

    /**
     * Blocks on the fetch and throws if it failed; the non-null assertion needs configure to have
     * run.
     */
    private fun paywallJson() = runBlocking { SelraTor.getDependencyContainer()!!.apiClient.fetchPaywall("pw_test").getOrThrow() }

    private fun openPaywall(): WebView = TestPage.openPaywall(paywallJson()).webView

    /** The page's scripts that hold [marker], once there are [n] of them. */
    private fun scripts(wv: WebView, marker: String, n: Int): List<String> {
        // Polls until at least n scripts contain marker, then returns all of them, which can be
        // more than n.
        TestPage.waitFor { TestPage.scripts(wv).count { marker in it } >= n }
        return TestPage.scripts(wv).filter { marker in it }
    }

    @Test
    fun executeActionResultsComeBackOncePerIdempotencyKey() {
        val wv = openPaywall()
        // Both posts use key k1, and both results are expected to be successful with the same
        // actionId, action_1.
        repeat(2) { TestPage.post(wv, "execute_action", """{"componentId":"cta","actionType":"apply_offer","idempotencyKey":"k1"}""") }
        // An empty actionType under k2 must come back refused with an error.
        TestPage.post(wv, "execute_action", """{"componentId":"cta","actionType":"","idempotencyKey":"k2"}""")
        // Each result script wraps a JSON detail; the slice keeps the text between "detail: " and
        // the last " }));".
        val details = scripts(wv, "selrator:execute_action_result", 3)
            .map { JSONObject(it.substringAfter("detail: ").substringBeforeLast(" }));")) }
        val (done, refused) = details.partition { it.getString("idempotencyKey") == "k1" }
        done.forEach {
            assertEquals(true, it.getBoolean("success"))
            assertEquals("action_1", it.getJSONObject("data").getString("actionId"))
            assertEquals("pw_test", it.getJSONObject("data").getString("paywallId"))
        }
        // single() also asserts that exactly one k2 result came back.
        assertEquals(false, refused.single().getBoolean("success"))
        assertEquals("componentId and actionType are required", refused.single().getString("error"))
    }

    @Test
    fun fetchSurveyIsAnsweredFromThePrefetchedSurvey() {
        val wv = openPaywall()
        // The survey is fetched before the server stops, so the later fetch_survey can only be
        // answered from that earlier fetch.
        runBlocking { SelraTor.getSurveyManager().fetchSurvey("sv_test") }
        server.stop()
        TestPage.post(wv, "fetch_survey", """{"surveyId":"sv_test","requestId":"r1"}""")
        val script = scripts(wv, "BD-SURVEY] Base64", 1).single()
        // The envelope sits base64-encoded inside atob('...'); decoding it gives the message type,
        // meta echoing requestId r1, and the survey under payload.data.
        val envelope = JSONObject(String(Base64.getDecoder().decode(script.substringAfter("atob('").substringBefore("')"))))
        assertEquals("survey_data", envelope.getString("type"))
        assertEquals("r1", envelope.getJSONObject("meta").getString("requestId"))
        val survey = envelope.getJSONObject("payload").getJSONObject("data")
        assertEquals("sv_test", survey.getString("id"))
        val question = survey.getJSONArray("pages").getJSONObject(0).getJSONArray("questions").getJSONObject(0)
        assertEquals("Other", question.getJSONArray("choices").getJSONObject(1).getString("label"))
        assertEquals("end_survey", question.getJSONArray("logic_rules").getJSONObject(0).getString("action_type"))
        assertEquals(60.0, survey.getJSONObject("mobileDisplay").getJSONObject("sheetConfig").getDouble("heightPercent"), 0.0)
    }

    @Test
    fun submittedSurveyAnswersReachTheServer() {
        val wv = openPaywall()
        // The answer uses the snake-case key choice_id, while questionId and answerText are camel
        // case.
        TestPage.post(wv, "submit_survey", """{"surveyId":"sv_test","answers":[{"questionId":"q1","choice_id":"c2","answerText":"Too slow"}]}""")
        TestPage.waitFor { server.answersFor("sv_test").isNotEmpty() }
        // The server is expected to store choiceId in camel case, with questionId and answerText
        // passed through unchanged.
        assertEquals("""[{"questionId":"q1","choiceId":"c2","answerText":"Too slow"}]""", server.answersFor("sv_test").toString())
    }

    @Test
    fun aCachedRendererIsLoadedFromTheCacheDirectory() {
        // The bundled renderer asset is copied into cacheDir under the same name before launch,
        // and the WebView is expected to load it by file URL instead of the asset.
        val file = File(app.cacheDir, "paywall-renderer.html")
        file.writeText(app.assets.open("paywall-renderer.html").bufferedReader().use { it.readText() })
        val activity = TestPage.launchPaywall(paywallJson()).get()
        assertEquals("file://${file.absolutePath}", shadowOf(activity.webView).lastLoadedUrl)
    }
}
