/*
 * Adapts the updater's later call into a no-argument function object.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater

internal class LaterAction(
    private val updater: AppUpdater,
) : () -> Unit {
    override fun invoke() {
        updater.later()
    }
}
