/*
 * Wraps an AppUpdater as a no-argument callback that calls openDownloads.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class AppUpdaterOpenDownloads(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() = updater.openDownloads()
}
