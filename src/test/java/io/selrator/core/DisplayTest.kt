/*
 * Robolectric tests of how WebViewPaywallActivity applies a paywall's mobileDisplay block: the
 * sheet style's theme, layout and scrim, back handling, game-controller keys, config re-injection
 * on rotation, and haptic meta on bridge messages. Each screen is launched through startWithJson
 * with json(), which wraps one display fragment in a minimal paywall, and the SDK is not
 * configured.
 */
package io.selrator.core

import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import io.selrator.TestPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    private fun json(display: String) = """{"id":"pw-display","name":"D","mobileDisplay":{$display}}"""

    @Test
    fun sheetIsTranslucentBottomAtItsHeightOverAClosingScrim() {
        // heightPercent 60 becomes a fraction of the display height: on a 1000-pixel-high display
        // the container gets (1000 × 0.6f).toInt() = 600.
        val activity = TestPage.launchPaywall(json(""""displayStyle":"sheet","sheetConfig":{"heightPercent":60}""")).get()
        val attrs = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        assertTrue(attrs.getBoolean(0, false))
        // The WebView sits in a FrameLayout container pinned to the bottom of a parent, and that
        // parent's first child is the scrim.
        val container = activity.webView.parent as FrameLayout
        val params = container.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals((activity.resources.displayMetrics.heightPixels * 0.6f).toInt(), params.height)
        (container.parent as ViewGroup).getChildAt(0).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backIsIgnoredWithInterceptBackButtonAndClosesOtherwise() {
        // Back is swallowed while interceptBackButton is true, and the popup without it finishes.
        // idle runs any work the back press queued before isFinishing is read.
        val blocked = TestPage.launchPaywall(json(""""interceptBackButton":true""")).get()
        blocked.onBackPressedDispatcher.onBackPressed()
        TestPage.idle()
        assertFalse(blocked.isFinishing)
        val open = TestPage.launchPaywall(json(""""displayStyle":"popup"""")).get()
        open.onBackPressedDispatcher.onBackPressed()
        TestPage.idle()
        assertTrue(open.isFinishing)
    }

    @Test
    fun controllerSelectReachesThePageOnlyWhenEnabledAndSystemBackStaysWithTheBackHandler() {
        val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        val enabled = TestPage.openPaywall(json(""""gameControllerEnabled":true"""))
        // true means the A button press was consumed and forwarded to the page as
        // controller_select.
        assertTrue(enabled.dispatchKeyEvent(press))
        assertTrue(TestPage.scripts(enabled.webView).any { "controller_select" in it })
        // There is no gameControllerEnabled here, so the same press must not reach the page.
        val disabled = TestPage.openPaywall(json(""""displayStyle":"fullscreen""""))
        disabled.dispatchKeyEvent(press)
        assertFalse(TestPage.scripts(disabled.webView).any { "controller_select" in it })
        val intercepting = TestPage.openPaywall(json(""""gameControllerEnabled":true,"interceptBackButton":true"""))
        // With controller support on, back still goes to the back handler, and interceptBackButton
        // keeps that handler from finishing the screen.
        intercepting.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        TestPage.idle()
        assertFalse(intercepting.isFinishing)
    }

    @Test
    fun rotationToLandscapeReinjectsTheConfig() {
        val controller = TestPage.launchPaywall(json(""""displayStyle":"fullscreen""""))
        val activity = controller.get()
        TestPage.finishLoad(activity.webView)
        // Counts only full config injections, not other scripts the page receives.
        fun injections() = TestPage.scripts(activity.webView).count { "window.loadPaywallData(config)" in it }
        val before = injections()
        // Switching to landscape and applying the change must inject the config exactly once more.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        TestPage.idle()
        assertEquals(before + 1, injections())
    }

    @Test
    fun hapticFeedbackInMetaVibrates() {
        val activity = TestPage.openPaywall(json(""""displayStyle":"fullscreen""""))
        // hapticType heavy selects the 40 ms vibration that the shadow vibrator records.
        TestPage.post(activity.webView, "track", meta = """"hapticFeedback":true,"hapticType":"heavy"""")
        val vibrator = activity.getSystemService(Vibrator::class.java)
        assertEquals(40L, shadowOf(vibrator).milliseconds)
    }
}
