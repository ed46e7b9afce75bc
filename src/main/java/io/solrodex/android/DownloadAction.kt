/*
 * Adapts the updater's download call into a no-argument function object.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class DownloadAction(
    private val updater: AppUpdater,
) : () -> Unit {
    override fun invoke() {
        updater.download()
    }
}
