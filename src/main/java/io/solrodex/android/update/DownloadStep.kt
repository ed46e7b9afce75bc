/*
 * Downloads the manifest's update into the given private file. Each progress callback is copied
 * into the updater's shared state as the byte counts and a whole percentage.
 */
package io.solrodex.android.update

import java.io.File

import kotlinx.coroutines.flow.update

internal class DownloadStep(
    private val updater: AppUpdater,
    private val manifest: UpdateManifest,
    private val privateFile: File,
) : suspend () -> Unit {
    override suspend fun invoke() {
        updater.transport.download(manifest, privateFile) { downloaded, total ->
            updater.mutableState.update { state ->
                state.copy(
                    downloadedBytes = downloaded,
                    totalBytes = total,
                    // Show progress only when the total byte count is known.
                    progress =
                    if (total == null || total <= 0L) {
                        null
                    } else {
                        (downloaded * 100L / total).coerceIn(0L, 100L).toInt()
                    },
                )
            }
        }
    }
}
