/*
 * Wraps an AppUpdater as a no-argument callback that calls openReleasePage.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class AppUpdaterOpenReleasePage(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() = updater.openReleasePage()
}
