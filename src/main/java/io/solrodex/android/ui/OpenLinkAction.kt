/*
 * Opens a subscription action's link one frame later and turns any failure into a user notice.
 */
package io.solrodex.android.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.UriHandler
import io.solrodex.android.data.SubscriptionUIAction

internal suspend fun openLinkAction(
    uriHandler: UriHandler,
    action: SubscriptionUIAction,
    onNotice: (String) -> Unit,
) {
    // Wait for the next frame before leaving the app.
    withFrameNanos {}
    try {
        // A null url throws here and is caught below, so it also produces the notice.
        uriHandler.openUri(requireNotNull(action.url))
    } catch (failure: Throwable) {
        onNotice("Не удалось открыть ссылку. Установите приложение для HTTPS-ссылок.")
    }
}
