/*
 * Wraps an AppUpdater as a no-argument callback that calls retry.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class AppUpdaterRetry(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() = updater.retry()
}
