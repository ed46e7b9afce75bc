package io.solrodex.android.update

import kotlinx.coroutines.CoroutineScope

internal class DeleteVerifiedFile(private val updater: AppUpdater) : suspend () -> Boolean? {
    /**
     * Null when no verified file is set, else the result of File.delete.
     */
    override suspend fun invoke(): Boolean? =
        updater.verifiedFile?.delete()
}
