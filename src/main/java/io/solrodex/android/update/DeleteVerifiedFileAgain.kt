package io.solrodex.android.update

import kotlinx.coroutines.CoroutineScope

internal class DeleteVerifiedFileAgain(private val updater: AppUpdater) : suspend () -> Boolean? {
    /**
     * Null when no verified file is set, else whether deletion succeeded.
     */
    override suspend fun invoke(): Boolean? =
        updater.verifiedFile?.delete()
}
