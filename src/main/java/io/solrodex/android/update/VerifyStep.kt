package io.solrodex.android.update

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class VerifyStep(
    private val updater: AppUpdater,
    private val file: File,
    private val manifest: UpdateManifest,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Delegates checking the downloaded file against this manifest to the updater.
        updater.verify(file, manifest)
    }
}
