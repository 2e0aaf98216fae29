/*
 * Tests WebViewPaywallActivity under Robolectric: launching it with renderer JSON, refusing
 * missing or unparsable data, and dismissing a page that never loads. Each test launches through
 * TestPage, then reads back the scripts evaluated in the WebView or the latest toast.
 */
package io.selrator.webview

import android.os.Looper
import io.selrator.TestPage
import io.selrator.core.SelraTorConfig
import io.selrator.core.models.PaywallConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {
    @After
    fun tearDown() {
        // The locale override is global SelraTorConfig state, so it is reset to keep one test's
        // "de" from reaching the next.
        SelraTorConfig.localeOverride = null
    }

    @Test
    fun startWithJsonLoadsTheRendererAssetThenInjectsInsetsConfigLocaleAndTheme() {
        SelraTorConfig.localeOverride = "de"
        val activity = TestPage.launchPaywall("""{"id":"pw1","name":"Main","components":[]}""").get()
        assertEquals("file:///android_asset/paywall-renderer.html", shadowOf(activity.webView).lastLoadedUrl)
        // No script is checked before this point; finishLoad completes the page load that the
        // scripts below depend on.
        TestPage.finishLoad(activity.webView)
        val scripts = TestPage.scripts(activity.webView)
        val insets = scripts.indexOfFirst { "--bd-safe-area-top" in it }
        val config = scripts.indexOfFirst { "window.loadPaywallData(config)" in it }
        val theme = scripts.indexOfFirst { "theme_update" in it }
        // indexOfFirst gives -1 for a missing script. A -1 insets index falls outside 0 until
        // config, and a -1 theme index is never above config, so a missing script fails here just
        // like a wrong order.
        assertTrue("$insets < $config < $theme", insets in 0 until config && config < theme)
        assertTrue("setState('config:locale', 'de')" in scripts[config])
        assertEquals("pw1", TestPage.injectedConfig(activity.webView).getString("id"))
    }

    @Test
    fun startWithoutRendererJsonToastsAndOpensNothing() {
        val host = TestPage.host()
        WebViewPaywallActivity.start(host, PaywallConfiguration(rendererJson = null))
        // A null next started activity means start() launched nothing when the renderer JSON was
        // null.
        assertNull(shadowOf(host).nextStartedActivity)
        assertEquals("Failed to open paywall: missing renderer data", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadableJsonToastsAndFinishes() {
        val activity = TestPage.launchPaywall("not json").get()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load paywall"))
    }

    @Test
    fun aPageThatNeverLoadsIsDismissedAfterThirtySeconds() {
        val activity = TestPage.launchPaywall("""{"id":"pw1"}""").get()
        // At 29 seconds the activity is still open; the one further second reaches the 30-second
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(!activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        assertEquals("Failed to load paywall (timeout)", ShadowToast.getTextOfLatestToast())
    }
}
