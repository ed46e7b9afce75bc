/*
 * Wraps an AppUpdater as a no-argument callback that calls install.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class AppUpdaterInstall(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() = updater.install()
}
