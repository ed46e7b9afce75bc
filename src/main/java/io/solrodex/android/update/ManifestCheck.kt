/*
 * Reads the installed app's metadata, fetches the update manifest, and returns both in that order.
 */
package io.solrodex.android.update


internal class ManifestCheck(private val updater: AppUpdater) : suspend () -> Pair<ApkMetadata, UpdateManifest> {
    override suspend fun invoke(): Pair<ApkMetadata, UpdateManifest> {
        val metadata = updater.installedMetadata()
        val manifest = updater.fetchManifest()
        return metadata to manifest
    }
}
