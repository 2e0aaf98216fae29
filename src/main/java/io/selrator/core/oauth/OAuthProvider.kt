/*
 * The sign-in providers a paywall can ask for, and the outcome of one sign-in that is sent back to
 * the page.
 */
package io.selrator.core.oauth

/**
 * Sign-in providers known to the SDK.
 */
enum class OAuthProvider {
    GOOGLE,
    FACEBOOK,
    APPLE;

    companion object {
        /** Matches the name case-insensitively; an unknown name gives null. */
        fun fromString(value: String): OAuthProvider? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}

/**
 * Outcome of one sign-in. A failure carries only the provider and the error.
 */
data class OAuthResult(
    val provider: OAuthProvider,
    val success: Boolean,
    val userId: String? = null,
    val email: String? = null,
    val name: String? = null,
    val idToken: String? = null,
    val accessToken: String? = null,
    val error: Throwable? = null
)
