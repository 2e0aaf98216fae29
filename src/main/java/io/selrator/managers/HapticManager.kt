/*
 * Short vibrations the paywall page asks for through the bridge.
 */
package io.selrator.managers

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/** Haptic strengths, each with its vibration length (ms) and amplitude (1-255). */
enum class HapticType(val durationMs: Long, val amplitude: Int) {
    LIGHT(10L, 60),
    MEDIUM(20L, 150),
    HEAVY(40L, 255)
}

/**
 * Plays haptic feedback through the platform [Vibrator].
 */
class HapticManager(private val context: Context) {

    companion object {
        private const val TAG = "HapticManager"
    }

    /** One short vibration whose length and strength grow with [type]; no-op without a vibrator. */
    fun trigger(type: HapticType) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator == null || !vibrator.hasVibrator()) {
            Log.d(TAG, "No vibrator available")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(type.durationMs, type.amplitude))
        } else {
            // Amplitude control needs API 26; older devices only get the length.
            @Suppress("DEPRECATION")
            vibrator.vibrate(type.durationMs)
        }
    }
}
