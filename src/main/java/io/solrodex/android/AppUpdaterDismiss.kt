/*
 * Adapts an AppUpdater into a no-argument callback that calls dismiss.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class AppUpdaterDismiss(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() = updater.dismiss()
}
