/*
 * How a paywall is presented on a phone or tablet: the paywall JSON's `mobileDisplay` object.
 * Field names follow the survey's mobile_display.
 */
package io.selrator.core.models

/**
 * Structural display settings of a paywall (not its styling).
 *
 * displayStyle is one of `fullscreen` (default), `sheet`, `popup`, `side_drawer`,
 * `push_navigation` or `no_transition`. Percents are 0-100 of the screen, corner radii are dp.
 */
data class MobileDisplayConfig(
    val displayStyle: String = "fullscreen",
    val sheetConfig: SheetConfig? = null,
    val popupConfig: PopupConfig? = null,
    val drawerConfig: DrawerConfig? = null,
    val allowScrolling: Boolean = true,
    val interceptBackButton: Boolean = false,
    val accessControl: String? = null,
    val gameControllerEnabled: Boolean = false
)

/** Bottom sheet size and corners. */
data class SheetConfig(val heightPercent: Double? = null, val cornerRadius: Double? = null)

/** Popup size and corners. */
data class PopupConfig(
    val widthPercent: Double? = null,
    val heightPercent: Double? = null,
    val cornerRadius: Double? = null
)

/** Side drawer width and corners. */
data class DrawerConfig(val widthPercent: Double? = null, val cornerRadius: Double? = null)
