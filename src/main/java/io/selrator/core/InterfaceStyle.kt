package io.selrator.core

/**
 * Light or dark paywalls; SYSTEM follows the device's night mode.
 */
enum class InterfaceStyle { LIGHT, DARK, SYSTEM }
