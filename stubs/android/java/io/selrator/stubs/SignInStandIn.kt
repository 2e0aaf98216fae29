/*
 * Sign-in stand-in. The Google, Facebook and Apple sign-in services are not part of this project;
 * this plain stand-in lets the SDK's sign-in code run. It gives the Intent the Google launcher
 * starts (action GOOGLE_SIGN_IN in the app's own package, carrying the client id) and reads the
 * signed-in account back from the result Intent's extras (id, email, name, idToken). Facebook and
 * Apple are refused with an error, as no such service runs here.
 */
package io.selrator.stubs

import android.content.Context
import android.content.Intent

/**
 * Stand-in for the sign-in services.
 */
object SignInStandIn {
    const val ACTION_GOOGLE_SIGN_IN = "io.selrator.stubs.GOOGLE_SIGN_IN"
    const val EXTRA_CLIENT_ID = "clientId"

    /** A signed-in account as read from a result Intent. */
    class Account(val id: String, val email: String?, val name: String?, val idToken: String?)

    /** The Intent that starts Google sign-in for clientId. */
    fun googleSignInIntent(context: Context, clientId: String?): Intent =
        Intent(ACTION_GOOGLE_SIGN_IN)
            .setPackage(context.packageName)
            .putExtra(EXTRA_CLIENT_ID, clientId)

    /** Reads the account from a sign-in result; a cancelled (null) or empty result is a failure. */
    fun googleAccount(result: Intent?): Result<Account> {
        if (result == null) return Result.failure(IllegalStateException("Google sign-in was cancelled"))
        val id = result.getStringExtra("id")
            ?: return Result.failure(IllegalStateException("Google sign-in returned no account"))
        return Result.success(
            Account(id, result.getStringExtra("email"), result.getStringExtra("name"), result.getStringExtra("idToken"))
        )
    }

    /** The error for a provider whose sign-in service does not run here. */
    fun unavailable(provider: String): Exception =
        UnsupportedOperationException("$provider sign-in is not available: no such service runs here")
}
