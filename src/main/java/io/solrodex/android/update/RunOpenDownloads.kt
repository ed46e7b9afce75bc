/*
 * Opens the system downloads screen for an already published update APK, unless the installed
 * version is already at or above the manifest's. Reading installed metadata and opening the
 * download both run on the IO dispatcher; after that the downloads activity is launched and the
 * shared state moves to READY. Any failure is passed to fail with a retry action that depends on
 * whether the file was missing.
 */
package io.solrodex.android.update

import android.app.DownloadManager
import android.content.Intent
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun AppUpdater.runOpenDownloads(manifest: UpdateManifest, ready: PublishedApk) {
    try {
        val installed = withContext(Dispatchers.IO) { installedMetadata() }
        // Equal version codes also count as installed, so nothing is opened.
        if (installed.versionCode >= manifest.versionCode) {
            mutableState.value = UpdateUiState(
                phase = UpdatePhase.UP_TO_DATE,
                message = "Обновление уже установлено.",
            )
            return
        }
        withContext(Dispatchers.IO) { openDownload(ready) }
        app.startActivity(
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        mutableState.update {
            it.copy(
                phase = UpdatePhase.READY,
                message = AppUpdater.READY_MESSAGE,
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an update failure.
        throw error
    } catch (error: Exception) {
        if (error is FileNotFoundException || error is UpdateException) {
            // A missing file clears the remembered APK and manifest, so the retry must download
            // again.
            published = null
            publishedManifest = null
            fail(
                UpdateException(
                    "APK отсутствует в системных загрузках. Нажмите «Повторить», " +
                        "чтобы сохранить проверенный файл заново.",
                ),
                AppUpdater.RetryAction.DOWNLOAD,
            )
        } else {
            fail(
                UpdateException(
                    "Не удалось открыть системные загрузки. Откройте приложение «Файлы» → " +
                        "«Загрузки» и файл ${ready.fileName}. Если файла нет, скачайте " +
                        "обновление повторно.",
                ),
                AppUpdater.RetryAction.OPEN_DOWNLOADS,
            )
        }
    }
}
