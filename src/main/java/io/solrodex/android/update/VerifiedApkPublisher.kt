/*
 * Copies a downloaded APK into the shared Downloads collection, hashing the bytes as they are
 * written. The result is exposed only if its SHA-256 matches the manifest. On Android 10 and
 * later, publish uses a pending MediaStore row; below that, it uses a hidden partial file that is
 * renamed into place and then registered with DownloadManager. Both paths share copyVerified, and
 * each deletes its output on any throwable, including cancellation, before rethrowing.
 */
package io.solrodex.android.update

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Publishes only a checksum-validated APK as a user-visible Downloads file.
 *
 * The file is first written hidden (a pending MediaStore entry or a
 * dot-prefixed partial file), verified, and only then made visible.
 */
class VerifiedApkPublisher(private val context: Context) {
    suspend fun publish(file: File, manifest: UpdateManifest): PublishedApk {
        // For versionCode 42 the name ends in -42- followed by the first eight hex digits of a
        // random UUID, so repeated publishes of one version do not collide.
        val suggestedName = "Vipin-${manifest.versionCode}-${UUID.randomUUID().toString().take(8)}.apk"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            publishModern(file, manifest, suggestedName)
        } else {
            publishLegacy(file, manifest, suggestedName)
        }
    }

    private suspend fun publishModern(
        source: File,
        manifest: UpdateManifest,
        displayName: String,
    ): PublishedApk {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, APK_MIME)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw UpdateException("Не удалось создать файл в системных загрузках.")
        try {
            resolver.openOutputStream(uri, "w")?.use { output ->
                copyVerified(source, output, manifest.sha256)
            } ?: throw UpdateException("Не удалось записать APK в системные загрузки.")
            // Checked again after the copy, so a cancelled job goes to the catch and removes the
            // row instead of making it visible.
            currentCoroutineContext().ensureActive()
            val ready = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Clearing IS_PENDING makes the entry visible; any result other than exactly one
            // updated row counts as a failure.
            if (resolver.update(uri, ready, null, null) != 1) {
                throw UpdateException("Не удалось завершить сохранение APK.")
            }
            return PublishedApk(uri, displayName)
        } catch (throwable: Throwable) {
            // runCatching keeps a failed delete from replacing the original exception.
            runCatching { resolver.delete(uri, null, null) }
            throw throwable
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun publishLegacy(
        source: File,
        manifest: UpdateManifest,
        displayName: String,
    ): PublishedApk {
        val directory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS,
        )
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw UpdateException("Папка загрузок недоступна.")
        }
        val partial = File(directory, ".$displayName.part")
        val visible = File(directory, displayName)
        try {
            FileOutputStream(partial).use { output ->
                copyVerified(source, output, manifest.sha256)
                // Forces the bytes to disk before the rename makes the file visible.
                output.fd.sync()
            }
            currentCoroutineContext().ensureActive()
            if (!partial.renameTo(visible)) {
                throw UpdateException("Не удалось завершить сохранение APK.")
            }
            val downloadManager = context.getSystemService(DownloadManager::class.java)
                ?: throw UpdateException("Системный менеджер загрузок недоступен.")
            // Registers the finished file so it shows in the system Downloads list with a
            // notification. It records apkUrl as the origin and pageUrl as the referrer when
            // present.
            val id = downloadManager.addCompletedDownload(
                displayName,
                "Проверенное обновление Vipin ${manifest.versionName}",
                false,
                APK_MIME,
                visible.absolutePath,
                visible.length(),
                true,
                Uri.parse(manifest.apkUrl),
                manifest.pageUrl?.let { Uri.parse(it) },
            )
            if (id <= 0) {
                throw UpdateException("Не удалось добавить APK в системные загрузки.")
            }
            // If the manager returns no URI, one is built from the download id.
            val uri = downloadManager.getUriForDownloadedFile(id)
                ?: Uri.parse("content://downloads/my_downloads/$id")
            return PublishedApk(uri, displayName)
        } catch (throwable: Throwable) {
            // The visible file may already exist if the failure came after the rename, so both
            // files are removed.
            partial.delete()
            visible.delete()
            throw throwable
        }
    }

    /**
     * Reads the source in 64 KiB chunks, feeds each chunk to both the digest and the output, and
     * checks for cancellation on every chunk. The hash is compared only after all bytes are
     * written, so a mismatch leaves a complete copy for the caller's cleanup to delete.
     */
    private suspend fun copyVerified(
        source: File,
        output: OutputStream,
        expectedSha256: String,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(source).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
                output.write(buffer, 0, count)
            }
        }
        output.flush()
        // Produces two lowercase hex digits per byte; the mask turns byte -1 into 255, written as
        // ff. The manifest value must use the same lowercase form to match.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (actual != expectedSha256) {
            throw UpdateException("Файл обновления изменился. Повторите загрузку.")
        }
    }

    companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
