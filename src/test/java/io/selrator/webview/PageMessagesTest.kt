/*
 * Opens a paywall whose config carries legal URLs, posts the page's own messages, and checks what
 * the activity does. close cancels and notifies the presentation handler, back walks WebView
 * history before closing, link messages start VIEW intents only for allowed schemes, share and
 * copy reach the chooser and the clipboard, and show_paywall returns the requested id to a host
 * that launched for a result. The SDK is reset after every test because the close test installs a
 * presentation handler.
 */
package io.selrator.webview

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import io.selrator.TestPage
import io.selrator.core.PaywallPresentationHandler
import io.selrator.core.SelraTor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page's own messages to an open paywall: close, links, share/copy, another paywall. */
@RunWith(RobolectricTestRunner::class)
class PageMessagesTest {
    private val json =
        """{"id":"pw1","components":[],"legalUrls":{"termsOfService":"https://x.io/terms","privacyPolicy":"https://x.io/privacy"}}"""

    private fun open() = TestPage.openPaywall(json)

    @After
    fun tearDown() = TestPage.resetSdk()

    @Test
    fun closeMessageCancelsAndBackWalksTheWebViewHistoryFirst() {
        val dismissed = mutableListOf<String>()
        SelraTor.currentPresentationHandler = PaywallPresentationHandler(onDismiss = { dismissed += it })
        val closed = open()
        // close finishes with RESULT_CANCELED and reports the paywall id pw1 to onDismiss.
        TestPage.post(closed.webView, "close")
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
        assertEquals(listOf("pw1"), dismissed)

        val backed = open()
        // With history available, back goes back once in the WebView and the activity stays open.
        shadowOf(backed.webView).setCanGoBack(true)
        backed.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(backed.webView).goBackInvocations)
        assertFalse(backed.isFinishing)
    }

    @Test
    fun linksOpenWithAllowedSchemesOnlyAndLegalUrlsFromTheConfig() {
        val a = open()
        // Each call pops the next started intent, or returns null when none is left.
        val started = { shadowOf(a).nextStartedActivity }
        TestPage.post(a.webView, "open_url", """{"url":"https://x.io/offer"}""")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://x.io/offer", it.dataString) }
        TestPage.post(a.webView, "open_url", """{"url":"javascript:alert(1)"}""")
        TestPage.post(a.webView, "deeplink", """{"url":"intent://x#Intent;end"}""")
        assertNull(started())
        // open_terms and open_privacy take their URLs from legalUrls in the config.
        TestPage.post(a.webView, "open_terms")
        assertEquals("https://x.io/terms", started().dataString)
        TestPage.post(a.webView, "open_privacy")
        assertEquals("https://x.io/privacy", started().dataString)
    }

    @Test
    fun shareOpensAChooserAndCopyFillsTheClipboard() {
        val a = open()
        // The title becomes the subject, and the text and url are joined by a newline.
        TestPage.post(a.webView, "share", """{"title":"Deal","text":"Look","url":"https://x.io"}""")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Deal", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Look\nhttps://x.io", send.getStringExtra(Intent.EXTRA_TEXT))

        // Copying fills the clipboard and confirms with a toast.
        TestPage.post(a.webView, "copy_clipboard", """{"text":"CODE10"}""")
        assertEquals("CODE10", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showPaywallReturnsTheRequestedIdToTheHostThatAskedForAResult() {
        val host = TestPage.host()
        // Launched from the host for a result with REQUEST_CODE, which the next line checks.
        val a = TestPage.launchPaywall(json, host).get().also { TestPage.finishLoad(it.webView) }
        assertEquals(WebViewPaywallActivity.REQUEST_CODE, shadowOf(host).nextStartedActivityForResult.requestCode)
        // show_paywall finishes the activity with RESULT_OK, action show_paywall and the requested
        // paywallId as extras.
        TestPage.post(a.webView, "show_paywall", """{"paywallId":"pw2"}""")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("show_paywall", shadowOf(a).resultIntent.getStringExtra("action"))
        assertEquals("pw2", shadowOf(a).resultIntent.getStringExtra("paywallId"))
    }
}
