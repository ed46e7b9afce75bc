package io.solrodex.android.data

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SubscriptionRepository(
    private val store: SecureStore,
    private val profiles: ProfileRepository,
    private val importer: ProfileImporter,
) {
    private val importLock = Mutex()
    fun subscriptionIdentity(url: URI): String = sha256(
        Uri.parse(url.toString()).buildUpon().clearQuery().build().toString()
            .trimEnd('/').lowercase(Locale.US)
    )

    fun existingImportDecision(identity: String, source: String): ExistingImportDecision =
        profiles.existingImportDecision(identity, provenanceHash(source))

    suspend fun fetch(
        source: String,
        transaction: Transaction,
        canCommit: () -> Boolean = { true },
    ): ImportResult =
        // The background ticker and foreground use one, and only one, subscription writer.
        importLock.withLock {
            // Parsing and the canCommit check both run before any network traffic, so a removed or
            // changed subscription never causes a request.
            val uri = parseSubscriptionUri(source, true)
            val identity = subscriptionIdentity(uri)
            if (!canCommit()) throw ProfileException(
                "Подписка была удалена или изменена. Ответ сервера отброшен, предыдущий снимок сохранён."
            )
            val url = uri.toURL()
            val response = try {
                // The first try sends device headers under a 512 KiB cap. On a
                // ProviderIdentityException it retries once without them, using a bearer token and
                // an 8 MiB cap. With no token, the original error propagates.
                download(url, true, null, 512 * 1024)
            } catch (identityError: ProviderIdentityException) {
                val token = DeviceConnection.getAuthorizationToken() ?: throw identityError
                download(url, false, token, 8 * 1024 * 1024)
            }
            val provenance = provenanceHash(source)
            // The provenance hash is taken from the raw source string, so the whole URL, query
            // included, is recorded.
            importer.commitSubscription(transaction, identity, provenance, uri.toString(), canCommit) {
                if (response.json) importer.parseJson(response.bytes)
                else importer.parsePlain(response.bytes, uri).first
            }
        }

    private suspend fun download(url: URL, identity: Boolean, token: String?, maxBytes: Int): Response = coroutineScope {
        suspendCancellableCoroutine { download ->
            // HttpURLConnection ignores coroutine cancellation, so keep it reachable from cancellation.
            val activeConnection = AtomicReference<HttpURLConnection?>()
            download.invokeOnCancellation { activeConnection.get()?.disconnect() }
            Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                var connection: HttpURLConnection? = null
                try {
                    // Cancellation can land before or after opening the connection. Both checks
                    // stop work early, and finally still disconnects.
                    if (!download.isActive) return@Runnable
                    val opened = (url.openConnection() as HttpURLConnection).also {
                        connection = it
                        activeConnection.set(it)
                    }
                    if (!download.isActive) return@Runnable
                    // The budget covers every socket wait and body write. A slowloris server
                    // cannot reset a per-read timeout forever.
                    val deadlineNanos = System.nanoTime() + 90_000_000_000
                    opened.apply {
                        // Redirects are not followed, so any 3xx response fails the HTTP_OK check
                        // below.
                        instanceFollowRedirects = false
                        requestMethod = "GET"; connectTimeout = 35_000; readTimeout = 35_000
                        useCaches = false; allowUserInteraction = false
                        setRequestProperty("Cookie", "")
                        setRequestProperty("Cookie2", "")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("User-Agent", "VipinApp/1.5.12 (Android)")
                        setRequestProperty("X-Subscription-Format", "vipin-v1")
                        setRequestProperty("X-Subscription-Capabilities", "vless-failover-v1 device-access-v1")
                        if (identity) {
                            val (os, model) = deviceMetadata()
                            setRequestProperty("x-hwid", store.getSubscriptionHwid())
                            setRequestProperty("x-device-os", "Android")
                            setRequestProperty("x-ver-os", sanitizeHeader(os))
                            setRequestProperty("x-device-model", sanitizeHeader(model)) }
                        token?.let { setRequestProperty("Authorization", "Bearer $it") }
                        setRequestProperty("Accept-Encoding", "gzip")
                        setRequestProperty("Cache-Control", "no-cache") }
                    if (opened.responseCode != HttpURLConnection.HTTP_OK)
                        throw ProfileException("Сервер подписки вернул HTTP ${opened.responseCode}. Предыдущий снимок сохранён.")
                    // Only identity and gzip bodies are accepted.
                    val encoding = opened.contentEncoding?.lowercase(Locale.ROOT)?.trim()
                    if (encoding != null && encoding !in listOf("identity", "gzip"))
                        throw ProfileException("Сервер использует неподдерживаемое сжатие ответа. Предыдущий снимок сохранён.")
                    // Wire size is the cheap coarse check; the wrapper is the real boundary.
                    if (opened.contentLengthLong > maxBytes) sizeError()
                    // LimitedInput caps the bytes read from the wire, while the check inside the
                    // loop caps the decompressed output. A gzip bomb trips the second cap.
                    val rawInput = LimitedInput(opened.inputStream, maxBytes)
                    val input = if (encoding == "gzip") GZIPInputStream(rawInput) else rawInput
                    val decompressed = ByteArrayOutputStream()
                    input.use {
                        val block = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (download.isActive) {
                            val remainingMs = (deadlineNanos - System.nanoTime()) / 1_000_000
                            if (remainingMs <= 0L)
                                throw ProfileException("Превышено время загрузки подписки. Предыдущий снимок сохранён.")
                            // No single read may wait past the overall deadline.
                            opened.readTimeout = remainingMs.coerceAtMost(35_000).coerceAtLeast(1).toInt()
                            val count = it.read(block)
                            if (count < 0) break
                            // Reject the body once the decompressed size would exceed maxBytes.
                            if (decompressed.size() > maxBytes - count) sizeError()
                            decompressed.write(block, 0, count) } }
                    if (download.isActive) download.resume(Response(decompressed.toByteArray(),
                        opened.getHeaderField("X-Subscription-Format")?.trim()?.equals("vipin-v1", true) == true)) }
                catch (error: Exception) {
                    // Only ProfileException messages reach the caller. Any other failure, such as
                    // I/O or TLS, becomes one generic message.
                    if (download.isActive) download.resumeWithException(
                        if (error is ProfileException) error
                        else ProfileException("Ошибка сети или TLS при загрузке подписки. Предыдущий снимок сохранён."))
                } finally {
                    // Clearing the reference first keeps the cancellation handler from acting on a
                    // connection that finally is already closing.
                    activeConnection.set(null)
                    connection?.disconnect() } }) } }

    /**
     * Keeps only printable ASCII and at most 256 characters. A value that ends up blank becomes
     * "unknown".
     */
    private fun sanitizeHeader(value: String): String = value
        .filter { it.code in 0x20..0x7e }
        .take(256)
        .ifBlank { "unknown" }

    private data class Response(val bytes: ByteArray, val json: Boolean)
}
