/*
 * Robolectric tests of the oauth bridge message in WebViewPaywallActivity. The provider named in
 * the payload is looked up in the paywall's oauthProviders, and Google sign-in runs as a started
 * Intent whose result comes back to the Activity. Each outcome tested here reaches the page as a
 * selrator:oauth_result event, which lastResult parses by taking the text after "detail: " and
 * before the last " })". A successful sign-in also finishes the screen with RESULT_OK and the
 * account in the result extras, while failures leave it open.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent
import io.selrator.TestPage
import io.selrator.stubs.SignInStandIn
import io.selrator.webview.WebViewPaywallActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthTest {
    /**
     * Google carries an empty web_client_id beside webClientId "web-1", and the tests expect web-1
     * to be used. apple has no entry, while facebook has one.
     */
    private val json = """{"id":"pw1","components":[],"oauthProviders":{"google":{"web_client_id":"","webClientId":"web-1"},"facebook":{"app_id":"fb"}}}"""

    /**
     * componentId goes in meta and is expected back in the result.
     */
    private fun signIn(activity: WebViewPaywallActivity, provider: String) =
        TestPage.post(activity.webView, "oauth", """{"provider":"$provider"}""", """"componentId":"btn"""")

    /** The detail of the last selrator:oauth_result event the page received. */
    private fun lastResult(activity: WebViewPaywallActivity) = JSONObject(
        TestPage.scripts(activity.webView).last { "selrator:oauth_result" in it }
            .substringAfter("detail: ").substringBeforeLast(" })")
    )

    /** Starts Google sign-in and answers the started Intent with resultCode and data. */
    private fun googleSignIn(resultCode: Int, data: Intent?): WebViewPaywallActivity {
        val activity = TestPage.openPaywall(json)
        // The provider is capitalized here, yet the result reports "google" and the extras report
        // "GOOGLE".
        signIn(activity, "Google")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SignInStandIn.ACTION_GOOGLE_SIGN_IN, started.action)
        assertEquals("web-1", started.getStringExtra(SignInStandIn.EXTRA_CLIENT_ID))
        // Delivers the sign-in answer as the started Activity's result, and idle lets the reply
        // script reach the page.
        shadowOf(activity).receiveResult(started, resultCode, data)
        TestPage.idle()
        return activity
    }

    @Test
    fun googleAccountIsSentToThePageAndClosesWithOauthExtras() {
        val account = Intent().putExtra("id", "u1").putExtra("email", "a@b.c").putExtra("idToken", "tok")
        val activity = googleSignIn(Activity.RESULT_OK, account)
        val result = lastResult(activity)
        assertTrue(result.getBoolean("success"))
        assertEquals("google", result.getString("provider"))
        assertEquals("btn", result.getString("componentId"))
        assertEquals("tok", result.getString("idToken"))
        assertTrue(activity.isFinishing)
        val extras = shadowOf(activity).resultIntent
        // The extras carry action "oauth" plus the provider, and the user id and email are read
        // from the returned Intent's id and email extras.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("oauth", extras.getStringExtra("action"))
        assertEquals("GOOGLE", extras.getStringExtra("oauth_provider"))
        assertEquals("u1", extras.getStringExtra("oauth_user_id"))
        assertEquals("a@b.c", extras.getStringExtra("oauth_email"))
    }

    @Test
    fun cancelledGoogleSignInFailsAndKeepsThePaywallOpen() {
        // RESULT_CANCELED outweighs the account data in the Intent, so the result fails with a
        // cancelled error.
        val activity = googleSignIn(Activity.RESULT_CANCELED, Intent().putExtra("id", "u1"))
        val result = lastResult(activity)
        assertFalse(result.getBoolean("success"))
        assertTrue("cancelled" in result.getString("error"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unconfiguredAndRefusedProvidersReportTheirErrorWithoutStartingAnything() {
        val activity = TestPage.openPaywall(json)
        signIn(activity, "apple")
        val apple = lastResult(activity)
        assertEquals("apple", apple.getString("provider"))
        // apple has no oauthProviders entry, so it fails as not configured.
        assertTrue("not configured" in apple.getString("error"))
        signIn(activity, "facebook")
        val facebook = lastResult(activity)
        assertFalse(facebook.getBoolean("success"))
        // facebook is configured but is refused with a no such service error. Neither attempt
        // starts an Activity or closes the screen.
        assertTrue("no such service" in facebook.getString("error"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
