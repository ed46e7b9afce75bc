/*
 * Once the earlier job ends, checks install permission off the main thread and either prepares the
 * installer or reports it as still missing.
 */
package io.solrodex.android.update

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun AppUpdater.handleInstallPermissionResult(
    previousOperation: Job?,
    manifest: UpdateManifest
) {
    previousOperation?.join()
    val canInstall = try {
        withContext(Dispatchers.IO) { installer.canInstallPackages() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
    if (canInstall) {
        prepareInstaller(manifest, false)
    } else {
        finishInstallReady(
            "Установка из Vipin не разрешена. Нажмите «Установить» и включите " +
                "разрешение в Android либо откройте APK через системные загрузки."
        )
    }
}
