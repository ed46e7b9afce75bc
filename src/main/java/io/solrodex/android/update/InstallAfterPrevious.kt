/*
 * Waits for the earlier job, then installs only the manifest that was verified.
 */
package io.solrodex.android.update

import kotlinx.coroutines.Job

internal suspend fun AppUpdater.installAfterPrevious(previousOperation: Job?) {
    previousOperation?.join()
    val current = mutableState.value.manifest
    // Null state or a manifest differing from verifiedManifest fails rather than installing.
    if (current == null || verifiedManifest != current) {
        finishInstallFailure(
            "Проверенный APK не найден. Скачайте обновление повторно.",
            true
        )
        return
    }
    activeInstallManifest = current
    prepareInstaller(current, true)
}
