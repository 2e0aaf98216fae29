/*
 * Works out the device category the renderer lays a paywall out for.
 */
package io.selrator.core.device

import android.content.res.Configuration
import android.content.res.Resources

/** Device category, with the name the renderer knows it by. */
enum class DeviceCategory(val value: String) {
    PHONE_PORTRAIT("phone_portrait"),
    PHONE_LANDSCAPE("phone_landscape"),
    TABLET_PORTRAIT("tablet_portrait"),
    TABLET_LANDSCAPE("tablet_landscape")
}

/**
 * Resolves the current device category from the resources' configuration.
 */
object ConfigurationResolver {
    // Smallest width from which a device counts as a tablet.
    private const val TABLET_MIN_WIDTH_DP = 600

    /** A tablet has a smallest width of 600 dp or more; landscape follows the orientation. */
    fun detectDeviceCategory(resources: Resources): DeviceCategory {
        val config = resources.configuration
        val tablet = config.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP
        val landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        return when {
            tablet && landscape -> DeviceCategory.TABLET_LANDSCAPE
            tablet -> DeviceCategory.TABLET_PORTRAIT
            landscape -> DeviceCategory.PHONE_LANDSCAPE
            else -> DeviceCategory.PHONE_PORTRAIT
        }
    }
}
