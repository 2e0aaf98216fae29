/*
 * Collects interface style changes and, on each one, passes the activity's effectiveIsDark()
 * result to sendThemeUpdate, so the emitted value itself is never read.
 */
package io.selrator.webview

import io.selrator.core.InterfaceStyle
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that forwards InterfaceStyle changes to the WebView JS bridge.
 */
internal class ThemeUpdateCollector(
    private val activity: WebViewPaywallActivity
) : FlowCollector<InterfaceStyle> {

    override suspend fun emit(value: InterfaceStyle) {
        activity.sendThemeUpdate(activity.effectiveIsDark())
    }
}
