package io.solrodex.android.update

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class ExistingFileLookup(
    private val updater: AppUpdater,
    private val manifest: UpdateManifest,
) : suspend () -> File? {
    /**
     * Reuses the verified file only if it matches this manifest and still exists.
     */
    override suspend fun invoke(): File? =
        updater.verifiedFile?.takeIf { file ->
            updater.verifiedManifest == manifest && file.isFile
        }
}
