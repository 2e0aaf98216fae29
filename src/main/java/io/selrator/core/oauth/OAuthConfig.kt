/*
 * The sign-in providers a paywall configures, as read from the oauthProviders block of its JSON.
 * A provider left null is not configured, and OAuthManager refuses to sign in with it.
 */
package io.selrator.core.oauth

/**
 * Per-provider settings; a null provider is not configured.
 */
data class OAuthConfig(
    val google: GoogleOAuthConfig?,
    val facebook: FacebookOAuthConfig?,
    val apple: AppleOAuthConfig?
)

/** Google client ids; the web client id is the one the id token is requested for. */
data class GoogleOAuthConfig(
    val webClientId: String?,
    val androidClientId: String?,
    val iosClientId: String?
)

/** Facebook app settings. */
data class FacebookOAuthConfig(
    val appId: String?,
    val clientToken: String?
)

/** Sign in with Apple settings. */
data class AppleOAuthConfig(
    val serviceId: String?,
    val redirectUri: String?
)
