/*
 * Decides the outcome after the system installer returns: once the earlier job ends, it reads
 * installed metadata on IO and compares version codes, reporting installed or ready-to-retry.
 */
package io.solrodex.android.update

import android.app.Activity
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal suspend fun AppUpdater.handleInstallerResult(
    previousOperation: Job?,
    manifest: UpdateManifest,
    resultCode: Int
) {
    previousOperation?.join()
    try {
        val installed = withContext(Dispatchers.IO) { installedMetadata() }
        // The version comparison decides success even when resultCode is not OK; e.g. installed 42
        // against manifest 42 finishes installed, while 41 stays ready.
        if (installed.versionCode >= manifest.versionCode) {
            finishInstalled()
        } else {
            finishInstallReady(
                if (resultCode == Activity.RESULT_CANCELED) {
                    "Установка отменена или не завершена. Vipin остаётся на прежней версии. " +
                        "Можно повторить установку или открыть APK через системные загрузки."
                } else {
                    "Android не подтвердил установку новой версии. Можно повторить установку " +
                        "или открыть APK через системные загрузки."
                }
            )
        }
    } catch (e: CancellationException) {
        // Cancellation propagates; any other failure leaves the state ready, since success cannot
        // be confirmed.
        throw e
    } catch (e: Exception) {
        finishInstallReady(
            "Не удалось проверить установленную версию. Успех установки не подтверждён; " +
                "проверьте обновления или повторите попытку."
        )
    }
}
