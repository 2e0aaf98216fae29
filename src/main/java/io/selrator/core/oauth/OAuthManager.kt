/*
 * Runs the sign-in a paywall asks for. Google starts the sign-in Intent through the Activity's
 * launcher and keeps the callback until handleGoogleSignInResult brings the result back; Facebook
 * and Apple are refused by the sign-in stand-in. A provider the paywall did not configure fails
 * at once, without starting anything.
 */
package io.selrator.core.oauth

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import io.selrator.stubs.SignInStandIn

/**
 * Sign-in for one Activity. Until configure is called no provider is configured.
 */
class OAuthManager(private val activity: Activity) {

    companion object {
        private const val TAG = "OAuthManager"
    }

    private var config: OAuthConfig? = null

    // Callback of the Google sign-in waiting for its result; null when none is running.
    private var pendingGoogleCallback: ((OAuthResult) -> Unit)? = null

    fun configure(config: OAuthConfig) {
        this.config = config
    }

    /**
     * Signs in with provider and reports the outcome to callback, at once for a failure or, for
     * Google, when the launcher's result reaches handleGoogleSignInResult.
     */
    fun signIn(
        provider: OAuthProvider,
        googleSignInLauncher: ActivityResultLauncher<Intent>,
        callback: (OAuthResult) -> Unit
    ) {
        val providerConfig: Any? = when (provider) {
            OAuthProvider.GOOGLE -> config?.google
            OAuthProvider.FACEBOOK -> config?.facebook
            OAuthProvider.APPLE -> config?.apple
        }
        if (providerConfig == null) {
            fail(provider, IllegalStateException("${provider.name.lowercase()} sign-in is not configured for this paywall"), callback)
            return
        }
        if (providerConfig !is GoogleOAuthConfig) {
            fail(provider, SignInStandIn.unavailable(provider.name.lowercase()), callback)
            return
        }
        pendingGoogleCallback = callback
        googleSignInLauncher.launch(
            SignInStandIn.googleSignInIntent(activity, providerConfig.webClientId ?: providerConfig.androidClientId)
        )
    }

    /**
     * Completes the pending Google sign-in with the launcher's result; null means cancelled.
     */
    fun handleGoogleSignInResult(intent: Intent?) {
        val callback = pendingGoogleCallback ?: return
        pendingGoogleCallback = null
        SignInStandIn.googleAccount(intent).fold(
            onSuccess = { callback(OAuthResult(OAuthProvider.GOOGLE, true, it.id, it.email, it.name, it.idToken)) },
            onFailure = { fail(OAuthProvider.GOOGLE, it, callback) }
        )
    }

    private fun fail(provider: OAuthProvider, error: Throwable, callback: (OAuthResult) -> Unit) {
        Log.w(TAG, "${provider.name} sign-in failed: ${error.message}")
        callback(OAuthResult(provider, false, error = error))
    }
}
