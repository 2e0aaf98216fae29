package io.selrator.webview

import io.selrator.TestPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {
    @Test
    fun startWithJsonLoadsTheRendererAssetAndInjectsTheConfig() {
        val activity = TestPage.launchPaywall("""{"id":"pw1","name":"Main","components":[]}""").get()
        assertEquals("file:///android_asset/paywall-renderer.html", shadowOf(activity.webView).lastLoadedUrl)
        TestPage.finishLoad(activity.webView)
        assertTrue(TestPage.scripts(activity.webView).any { "window.loadPaywallData(config)" in it })
    }
}
