/*
 * Reports whether this manifest's version is deferred and whether a verified, non-empty download
 * for this same manifest is already on disk.
 */
package io.solrodex.android.update

import java.io.File


internal class ValidationCheck(
    private val manifest: UpdateManifest,
    private val updater: AppUpdater,
) : suspend () -> Pair<Boolean, Boolean> {
    override suspend fun invoke(): Pair<Boolean, Boolean> {
        val deferred =
            UpdateValidation.isDeferred(
                manifest.versionCode,
                updater.preferences.getLong("later_version", -1L),
                updater.preferences.getLong("later_at", 0L),
                System.currentTimeMillis(),
            )
        val file: File? = updater.verifiedFile
        // A null verifiedFile makes file?.isFile null rather than true, so the check fails before
        // length() runs.
        val ready =
            updater.verifiedManifest == manifest &&
            file?.isFile == true &&
            file.length() > 0L
        return deferred to ready
    }
}
