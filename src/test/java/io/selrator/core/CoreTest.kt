/*
 * Robolectric tests for SelraTor's public entry points: configure with placements and its preload
 * order, presentPaywall, presentSurvey, setInterfaceStyle and SelraTorEventBus. Each test instance
 * starts its own ApiServerStandIn, and configure passes its baseUrl to the SDK as apiBaseUrl, so
 * fetches and survey uploads go to it. Screens open the way an app's host opens them: the test
 * takes the host's next started Intent from its shadow and builds that Activity with Robolectric.
 * tearDown stops the server and resets the SDK, so configured state, pooled WebViews and the
 * interface style don't carry into the next test.
 */
package io.selrator.core

import android.os.Looper
import io.selrator.TestPage
import io.selrator.stubs.ApiServerStandIn
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyPresentationHandler
import io.selrator.webview.ImmediatePaywallHandler
import io.selrator.webview.WebViewPaywallActivity
import io.selrator.webview.WebViewPoolManager
import io.selrator.webview.WebViewSurveyActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, and "key" is
     * the same API key string that configure passes.
     */
    private val server = ApiServerStandIn("key").start()

    @After
    fun tearDown() {
        server.stop()
        // Runs after every test, including those that never call configure, because the pool and
        // the interface style belong to the SDK-wide objects, not to one test.
        TestPage.resetSdk()
    }

    private fun configure(vararg placements: SelraTor.PlacementConfig) = SelraTor.configure(
        RuntimeEnvironment.getApplication(), "key", SelraTorConfig(apiBaseUrl = server.baseUrl), placements.toList()
    )

    @Test
    fun configurePreloadsImmediatePlacementsFirstAndStoresTheirIds() {
        // LOW is listed first, yet the asserts below show the IMMEDIATE placement preloaded after
        // a single idle of the main looper, while the LOW one is preloaded only after 100 ms of
        // looper time.
        configure(
            SelraTor.PlacementConfig("later", "pw_low", SelraTor.PreloadPriority.LOW),
            SelraTor.PlacementConfig("start", "pw_now", SelraTor.PreloadPriority.IMMEDIATE)
        )
        assertTrue(SelraTor.isConfigured())
        assertEquals(server.baseUrl, SelraTor.getDependencyContainer()?.config?.apiBaseUrl)
        TestPage.idle()
        assertTrue(WebViewPoolManager.isPreloaded("pw_now"))
        assertFalse(WebViewPoolManager.isPreloaded("pw_low"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(WebViewPoolManager.isPreloaded("pw_low"))
        val app = RuntimeEnvironment.getApplication()
        // Only ids of IMMEDIATE placements are stored for immediate display.
        assertTrue(ImmediatePaywallHandler.shouldShowImmediately(app, "pw_now"))
        assertFalse(ImmediatePaywallHandler.shouldShowImmediately(app, "pw_low"))
        // reset undoes both: the SDK reports unconfigured and the pooled page is gone.
        SelraTor.reset()
        assertFalse(SelraTor.isConfigured())
        assertFalse(WebViewPoolManager.isPreloaded("pw_now"))
    }

    @Test
    fun presentPaywallOpensTheFetchedJsonAndAnnouncesIt() {
        configure()
        val fetched = mutableListOf<Map<String, Any?>>()
        // subscribe returns the id needed to unsubscribe, and single() below fails if the event
        // fired zero times or twice.
        val id = SelraTorEventBus.subscribe("paywall_fetched") { fetched += it.properties }
        val host = TestPage.host()
        // presentPaywall suspends while the JSON is fetched, so runBlocking waits for it before
        // the host's started Intent is read.
        runBlocking { SelraTor.presentPaywall(host, "pw_test") }
        SelraTorEventBus.unsubscribe(id)
        assertEquals("pw_test", fetched.single()["identifier"])
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(WebViewPaywallActivity::class.java, intent).setup().get()
        assertEquals("pw_test", activity.paywallId)
        // No preload strategy in the JSON: on_first_paywall, 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(WebViewPoolManager.isPreloaded("pw_test"))
    }

    @Test
    fun presentPaywallForAnUnknownIdOpensNothing() {
        configure()
        val host = TestPage.host()
        // The server has no paywall under "missing", so the failed fetch must start no Activity at
        // all.
        runBlocking { SelraTor.presentPaywall(host, "missing") }
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun presentSurveyLaunchesTheSurveySubmitsItsAnswersAndClosesOnlyByItsPage() {
        configure()
        val submitted = mutableListOf<List<SurveyAnswer>>()
        var dismissed = 0
        val host = TestPage.host()
        runBlocking {
            SelraTor.presentSurvey(host, "sv_test", SurveyPresentationHandler(onSubmit = { submitted += it }, onDismiss = { dismissed++ }))
        }
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(WebViewSurveyActivity::class.java.name, intent.component?.className)
        // Rotated before the page loads: the recreated screen still has the survey and its callbacks.
        val survey = Robolectric.buildActivity(WebViewSurveyActivity::class.java, intent).setup().recreate().get()
        val webView = TestPage.webViewOf(survey)
        // The scripts are counted before onPageFinished, so the safe-area check below looks only
        // at scripts sent by the load.
        val beforeLoad = TestPage.scripts(webView).size
        TestPage.finishLoad(webView)
        assertEquals("survey", TestPage.injectedConfig(webView).getString("mode"))
        assertTrue(TestPage.scripts(webView).drop(beforeLoad).any { "--bd-safe-area-top" in it })
        TestPage.post(webView, "submit_survey", """{"surveyId":"sv_test","answers":[{"questionId":"q1","choiceId":"c1"}]}""")
        assertEquals("c1", submitted.single().single().choiceId)
        // The upload runs on Dispatchers.IO on a real thread, so the test polls the looper until
        // the server holds the answers, then checks that they arrived once.
        TestPage.waitFor { server.answersFor("sv_test").isNotEmpty() }
        assertEquals(1, server.answersFor("sv_test").size)
        // The stored survey sets interceptBackButton.
        survey.onBackPressedDispatcher.onBackPressed()
        assertFalse(survey.isFinishing)
        // Only the page's close message finishes the screen, and onDismiss runs exactly once.
        TestPage.post(webView, "close")
        assertTrue(survey.isFinishing)
        assertEquals(1, dismissed)
    }

    @Test
    fun setInterfaceStyleSendsThemeUpdateToAnOpenPaywall() {
        val activity = TestPage.openPaywall("""{"id":"pw1","components":[]}""")
        SelraTor.setInterfaceStyle(InterfaceStyle.DARK)
        TestPage.idle()
        val last = TestPage.scripts(activity.webView).last()
        // The payload travels as an escaped JSON string inside the script, which is why the isDark
        // key is matched with backslash-quotes.
        assertTrue(last, "theme_update" in last && "\\\"isDark\\\":true" in last)
    }

    @Test
    fun eventBusDeliversToSubscribersOfTheTypeUntilUnsubscribed() {
        val seen = mutableListOf<String>()
        val id = SelraTorEventBus.subscribe("a") { seen += "a:${it.properties["n"]}" }
        SelraTorEventBus.subscribe("b") { seen += "b" }.also { other ->
            SelraTorEventBus.emit("a", mapOf("n" to 1))
            SelraTorEventBus.unsubscribe(id)
            SelraTorEventBus.emit("a", mapOf("n" to 2))
            SelraTorEventBus.unsubscribe(other)
        }
        assertEquals(listOf("a:1"), seen)
    }
}
