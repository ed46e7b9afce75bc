/*
 * Builds the intents for installing a downloaded APK: a check and a settings intent for the
 * unknown-sources permission, and an install intent that shares the file through a FileProvider
 * with a read grant. Callers can check canInstallPackages and open permissionIntent when it
 * returns false.
 */
package io.solrodex.android.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

class ApkInstaller(private val context: Context) {
    /**
     * Before Android 8.0 there is no per-app install permission, so this returns true there.
     */
    fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    fun installerIntent(verifiedFile: File): Intent {
        // Canonical paths resolve ".." segments and symlinks, so the prefix test compares real
        // locations.
        val cacheRoot = File(context.cacheDir, "vipin-updates").canonicalFile
        val apk = verifiedFile.canonicalFile
        // Only a readable, non-empty file inside the update cache may be handed to the installer.
        if (!apk.isFile || !apk.canRead() || apk.length() == 0L || !apk.path.startsWith(cacheRoot.path + File.separator)) {
            throw UpdateException("Проверенный APK недоступен. Скачайте обновление повторно.")
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", apk, "Vipin.apk")
        return Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, VerifiedApkPublisher.APK_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("Vipin APK", uri)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
    }
}
