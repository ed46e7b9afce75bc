/*
 * Fetches an update description and an APK over HTTPS with size limits and cancellation checks,
 * then hashes the downloaded file. Both manifest and download go through connect, which follows
 * redirects itself so each hop is checked again with UpdateManifest.requireHttpsUrl and only a 200
 * response is returned. Both callers disconnect in finally. createDownloadFile makes the file that
 * download writes into, and sha256 reads that file back afterwards.
 */
package io.solrodex.android.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private const val MAX_REDIRECTS = 5
private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000

internal class UpdateTransport {
    /**
     * Throws UpdateException when the directory is missing and cannot be created. retained is
     * spared from cleanup so a caller can keep a file it still uses. With now = 100_000_000, the
     * cutoff is 13_600_000 ms.
     */
    fun createDownloadFile(directory: File, retained: File?, now: Long = System.currentTimeMillis()): File {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw UpdateException("Не удалось создать файл обновления.")
        }
        // Partial downloads older than a day are dropped, except the one still in use.
        val expired = now - 24L * 60L * 60L * 1000L
        directory.listFiles()
            ?.filter { it.isFile && it.name.startsWith("vipin-") && it.extension == "part" && it != retained && it.lastModified() < expired }
            ?.forEach(File::delete)
        return File.createTempFile("vipin-", ".part", directory)
    }

    private fun connect(address: String, accept: String): HttpsURLConnection {
        var target = UpdateManifest.requireHttpsUrl(address)
        // Makes at most MAX_REDIRECTS + 1 requests; if all six answer with a redirect, the loop
        // ends and the too-many-redirects error is thrown.
        repeat(MAX_REDIRECTS + 1) {
            val connection = URI(target).toURL().openConnection() as HttpsURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // Redirects are not followed automatically, so every target passes the HTTPS check
            // below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.defaultUseCaches = false
            connection.setRequestProperty("Accept", accept)
            // Asks for an uncompressed body, so the declared length and the counted bytes describe
            // the same data.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            connection.setRequestProperty("Pragma", "no-cache")
            try {
                val status = connection.responseCode
                if (status in setOf(HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER, 307, 308)) {
                    val location = connection.getHeaderField("Location")
                        ?: throw UpdateException("Сервер обновления вернул некорректное перенаправление.")
                    // A relative Location is resolved against the current target, so a path such
                    // as /v2/file keeps the current host.
                    target = UpdateManifest.requireHttpsUrl(URI(target).resolve(location).toString())
                    connection.disconnect()
                    // Ends only this iteration, and the loop goes on with the new target.
                    return@repeat
                }
                if (status == HttpURLConnection.HTTP_OK) return connection
                throw UpdateException("Сервер обновления вернул HTTP $status. Попробуйте позже.")
            } catch (failure: Exception) {
                connection.disconnect()
                throw failure
            }
        }
        throw UpdateException("Слишком много перенаправлений сервера обновления.")
    }

    suspend fun manifest(): UpdateManifest {
        val connection = connect(UpdateManifest.MANIFEST_URL, "application/json")
        try {
            // An unknown length is -1 and passes this check, so the loop below enforces the limit
            // on the bytes actually read.
            if (connection.contentLengthLong > UpdateManifest.MAX_JSON_BYTES) {
                throw UpdateException("Описание обновления слишком большое.")
            }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Checked before each read, so a cancelled coroutine stops between chunks; a
                    // blocked read can still wait up to READ_TIMEOUT_MS.
                    coroutineContext.ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    if (bytes.size() + count > UpdateManifest.MAX_JSON_BYTES) {
                        throw UpdateException("Описание обновления слишком большое.")
                    }
                    bytes.write(buffer, 0, count)
                }
            }
            return UpdateManifest.parse(bytes.toString(Charsets.UTF_8.name()))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * progress receives the bytes copied and the declared length or null. It is called once at the
     * start, then whenever 200 ms of System.nanoTime have passed, and once at the end, where the
     * total falls back to copied.
     */
    suspend fun download(manifest: UpdateManifest, destination: File, progress: (Long, Long?) -> Unit) {
        val connection = connect(manifest.apkUrl, "application/vnd.android.package-archive, application/octet-stream")
        try {
            val declaredLength = connection.contentLengthLong.takeIf { it >= 0L }
            if (declaredLength != null && declaredLength > MAX_APK_BYTES) {
                throw UpdateException("APK обновления слишком большой.")
            }
            var lastProgressAt = 0L
            var copied = 0L
            progress(copied, declaredLength)
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        copied += count
                        if (copied > MAX_APK_BYTES) {
                            throw UpdateException("APK обновления слишком большой.")
                        }
                        output.write(buffer, 0, count)
                        val now = System.nanoTime()
                        if (now - lastProgressAt >= 200_000_000L) {
                            lastProgressAt = now
                            progress(copied, declaredLength)
                        }
                    }
                    // Forces the written data to storage before the completeness check and the
                    // later hashing.
                    output.fd.sync()
                }
            }
            // Rejects an empty body and any mismatch with a declared length; for example, 1_000
            // declared and 900 copied fails.
            if (copied == 0L || declaredLength?.let { copied != it } == true) {
                throw UpdateException("APK скачан не полностью. Повторите загрузку.")
            }
            progress(copied, declaredLength ?: copied)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns lowercase hex, two characters per byte, so the 32-byte digest gives 64 characters.
     */
    suspend fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Masking turns a negative byte such as -1 into 255, which prints as "ff".
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    companion object {
        const val MAX_APK_BYTES: Long = 536_870_912L
    }
}
