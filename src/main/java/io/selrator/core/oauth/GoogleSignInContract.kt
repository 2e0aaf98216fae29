/*
 * The activity-result contract the Google sign-in launcher is registered with: it starts the
 * sign-in Intent as given and hands back the result Intent, or null when the result is not OK.
 */
package io.selrator.core.oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Starts a Google sign-in Intent; a cancelled sign-in yields null.
 */
class GoogleSignInContract : ActivityResultContract<Intent, Intent?>() {
    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): Intent? =
        if (resultCode == Activity.RESULT_OK) intent else null
}
