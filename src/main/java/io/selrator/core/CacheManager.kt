/*
 * Finds the renderer page kept in the app's cache directory.
 */
package io.selrator.core

import android.content.Context
import java.io.File

/**
 * Looks up cached files in [context]'s cache directory.
 */
class CacheManager(private val context: Context) {

    /** The cached renderer file when it exists and is not empty, else null. */
    fun getCachedRenderer(): File? =
        File(context.cacheDir, RENDERER_FILE_NAME).takeIf { it.isFile && it.length() > 0 }

    companion object {
        private const val RENDERER_FILE_NAME = "paywall-renderer.html"
    }
}
