/*
 * Manages a device's saved profile through two paths: local VLESS or TURN imports that replace a
 * part of the profile at once, and subscription refreshes that download a manifest and the
 * documents it names, then write all results as one snapshot. Each refresh is a Transaction
 * tracked in `active` and numbered by `generation`, and both are changed only under `gate`. A
 * refresh can join a running one, replace it, or be invalidated by `cancelUpdate`. Just before
 * writing, a refresh checks that its generation is still current, so older work cannot overwrite
 * newer state. Downloads run on a blocking HttpURLConnection that is disconnected when the
 * coroutine is cancelled.
 */
package io.solrodex.android.data

import android.os.Build
import io.solrodex.android.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordinates profile imports and subscription manifest refreshes.
 *
 * A replacing transaction cancels and awaits older work before it starts, and a
 * successful refresh is committed as one profile snapshot.
 */
class SubscriptionRepository(
    private val store: ProfileStorage,
    private val allowDebugHttp: Boolean = false,
    private val onAccessDenied: (String) -> Unit = {},
    private val refreshClock: SubscriptionRefreshClock = SubscriptionRefreshPolicy.clock,
    private val deviceMetadata: () -> Pair<String, String> = {
        runCatching { Build.VERSION.RELEASE }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            .orEmpty()
            .ifBlank { "unknown" } to
            (runCatching { Build.MODEL }.getOrNull()?.takeIf { it.isNotBlank() } ?: "unknown")
    },
    private val validateVless: (String) -> Unit = {},
) {
    // Body of one HTTP response; `native` is true only when the response header
    // X-Subscription-Native equals "1", and it turns on the stricter manifest rules in fetch.
    private data class Response(val bytes: ByteArray, val native: Boolean)
    // One refresh in progress: its generation number, the job that runs it (the transact scope),
    // and a deferred through which callers who join it receive the same result or error.
    private data class Transaction(
        val generation: Long,
        val job: Job?,
        val result: CompletableDeferred<ImportResult>,
    )

    // Raised by each new transaction and by each cancelUpdate; a commit goes ahead only while this
    // still equals its transaction's generation. Read and written only under `gate`.
    private var generation = 0L
    private val gate = Any()
    // The transaction that joiners attach to; null when no refresh is running. Cleared only by the
    // transaction that set it.
    private var active: Transaction? = null

    // Every load and save runs the snapshot through sanitizeSnapshot under the device-access lock,
    // so callers never read or store an unsanitized snapshot.
    fun load(): Snapshot = store.withDeviceAccessLock {
        store.sanitizeSnapshot(store.load())
    }

    fun save(snapshot: Snapshot) = store.withDeviceAccessLock {
        store.save(store.sanitizeSnapshot(snapshot))
    }

    /**
     * Cancels the current transaction without creating a replacement.
     */
    fun cancelUpdate() = synchronized(gate) {
        // Invalidates the running transaction even if its job ignores cancellation, because its
        // commit check compares generations.
        generation += 1
        // Cancelling the job also disconnects any open download, through the handler that download
        // registers.
        active?.job?.cancel()
    }

    fun importVless(text: String): ImportResult {
        // Done first, so a refresh already running fails its generation check and cannot overwrite
        // this import.
        cancelUpdate()
        // A null from the parser becomes a ProfileException, so an accepted import always has a
        // VLESS server.
        val config = ConfigurationParser.parseVless(text, validateVless)
            ?: throw ProfileException("В JSON отсутствует VLESS-сервер.")
        // Setting source to null detaches the profile from its subscription; provisioning is
        // cleared because it came from a manifest.
        return ImportResult(store.mutate(true) {
            it.copy(
                source = null,
                vless = config,
                updatedAt = System.currentTimeMillis(),
                provisioning = null,
            )
        })
    }

    fun importTurn(text: String): ImportResult {
        cancelUpdate()
        // The TURN link is parsed with the store's device id; unlike importVless, the existing
        // provisioning is kept.
        val config = ConfigurationParser.parseTurn(text, store.deviceId)
        return ImportResult(store.mutate(true) {
            it.copy(
                source = null,
                turn = config,
                updatedAt = System.currentTimeMillis(),
            )
        })
    }

    // Holds `gate` and then the device-access lock, the same order the commit in fetch uses.
    fun clear(): ImportResult = synchronized(gate) {
        // The nested synchronized in cancelUpdate is allowed because JVM monitors are reentrant.
        cancelUpdate()
        store.withDeviceAccessLock {
            store.clear()
            // Clearing the refresh attempts lets the next refresh start without earlier attempts
            // counted against it.
            store.subscriptionPolicy.clearRefreshAttempts()
        }
        ImportResult(Snapshot())
    }

    /** A null result documents that the refresh policy suppressed this attempt. */
    suspend fun refresh(source: String, automatic: Boolean): ImportResult? =
        transact(source, replace = false, automatic = automatic) { true }

    // If the refresh policy suppresses the attempt, checkNotNull turns the null into an
    // IllegalStateException instead of a result.
    suspend fun update(source: String): ImportResult =
        checkNotNull(transact(source, replace = false) { true })

    /** The generation check and an optional caller predicate are one synchronous commit gate. */
    suspend fun replace(
        source: String,
        canCommit: () -> Boolean = { true },
    ): ImportResult =
        checkNotNull(transact(source, replace = true, canCommit = canCommit))

    // Returns null only when beginRefresh refuses the attempt; otherwise it returns the fetched
    // result or throws a ProfileException or a CancellationException.
    private suspend fun transact(
        source: String,
        replace: Boolean,
        automatic: Boolean = false,
        canCommit: () -> Boolean,
    ): ImportResult? = coroutineScope {
        // The job of this coroutineScope; storing it lets a later replace or cancelUpdate cancel
        // this refresh.
        val parentJob = coroutineContext[Job]
        val transaction: Transaction
        val replaced: Transaction?
        val joinExisting: Boolean
        // A running transaction is joined unless this call replaces it.
        synchronized(gate) {
            val running = active
            // Without replace, a running refresh is joined whatever its source, so two update
            // calls with different URLs share the first one's result.
            if (!replace && running != null) {
                transaction = running
                replaced = null
                joinExisting = true
            } else {
                // The source is normalized by the URL parser before the policy sees it; an invalid
                // URL throws here, before any state changes.
                val comparableSource = validatedUrl(source).toExternalForm()
                if (!store.subscriptionPolicy.beginRefresh(comparableSource, refreshClock, automatic)) {
                    return@coroutineScope null
                }
                // Raising the generation before setting `active` means the transaction being
                // replaced will fail its commit check even if it ignores cancellation.
                generation += 1
                replaced = active
                // Only replace cancels the older job; a plain refresh reaches this branch only
                // when nothing is running.
                if (replace) replaced?.job?.cancel()
                transaction = Transaction(
                    generation = generation,
                    job = parentJob,
                    result = CompletableDeferred(),
                )
                active = transaction
                joinExisting = false
            }
        }
        // Joiners wait outside the gate and get exactly what the owning call completes the
        // deferred with, including its error.
        if (joinExisting) return@coroutineScope transaction.result.await()
        try {
            // The older job is awaited so its download and commit are finished before new work
            // begins; it is skipped when that job is this one, because joining itself would never
            // return.
            if (replaced != null && replaced.job !== parentJob) {
                replaced.job?.join()
            }
            // Stops here if this call was cancelled while it waited for the older job.
            currentCoroutineContext().ensureActive()
            // The whole fetch, both downloads and the commit, runs on the IO dispatcher.
            val result = withContext(Dispatchers.IO) {
                fetch(source, transaction, canCommit)
            }
            transaction.result.complete(result)
            result
        } catch (cause: Exception) {
            // TimeoutCancellationException is a CancellationException, so it has to be matched
            // first. Cancellations and ProfileExceptions keep their identity, and anything else
            // becomes a generic ProfileException.
            val error = when (cause) {
                is TimeoutCancellationException ->
                    ProfileException("Превышено время обновления подписки. Предыдущий снимок сохранён.")
                is CancellationException -> cause
                is ProfileException -> cause
                else -> ProfileException("Не удалось обновить подписку. Предыдущий снимок сохранён.")
            }
            // Joiners get the same mapped error as the owner, so every waiter ends the same way.
            transaction.result.completeExceptionally(error)
            throw error
        } finally {
            synchronized(gate) {
                // An identity check, so a replacement that has already set `active` to itself is
                // not cleared.
                if (active === transaction) active = null
            }
        }
    }

    // Order matters: manifest, then device-access record, then UI token and URLs, then config
    // download, then UI document download, then one guarded commit. Any throw before the commit
    // leaves the stored snapshot unchanged.
    private suspend fun fetch(
        source: String,
        transaction: Transaction,
        canCommit: () -> Boolean,
    ): ImportResult {
        val manifestUrl = validatedUrl(source)
        // Device metadata headers go to the manifest URL every time, before it is known whether
        // the server is native.
        val manifestResponse = download(manifestUrl, MAX_MANIFEST_BYTES, sendDeviceMetadata = true)
        val manifestText = ConfigurationParser.decodeUtf8(manifestResponse.bytes)
        val manifest = StrictJson.objectValue(
            manifestText,
            MAX_MANIFEST_BYTES,
            if (manifestResponse.native) 16_384 else null,
        )
        val native = manifestResponse.native
        // HTTPS is required only once the server shows it is native; non-native manifests keep the
        // looser checks of validatedUrl.
        if (native) validateNativeURL(manifestUrl)
        // device_access is read only from native manifests; if it is present but not a JSON
        // object, ContractJson.fail is called.
        val deviceAccess = if (native && manifest.has("device_access")) {
            SubscriptionDeviceAccess.decode(
                manifest.opt("device_access") as? JSONObject
                    ?: ContractJson.fail(),
                store.subscriptionHwid,
            )
        } else null
        val context = currentCoroutineContext()
        deviceAccess?.let {
            // The device-access decision is recorded under the same gate as the commit.
            synchronized(gate) {
                context.ensureActive()
                // Same check as the final commit, so a stale or vetoed transaction records no
                // device access.
                if (generation != transaction.generation || !canCommit()) {
                    throw CancellationException("Subscription transaction is no longer current")
                }
                try {
                    store.recordDeviceAccess(manifestUrl.toExternalForm(), it)
                } finally {
                    // In a finally block, so the denial callback still runs when
                    // recordDeviceAccess throws.
                    if (store.isTurnAccessDenied(manifestUrl.toExternalForm())) {
                        onAccessDenied(manifestUrl.toExternalForm())
                    }
                }
            }
        }
        // A present, non-null ui_token must be a string of 16 to 256 letters, digits, '_' or '-';
        // anything else fails the refresh, while an absent or null token gives null.
        val uiToken = if (manifest.has("ui_token") && !manifest.isNull("ui_token")) {
            (manifest.opt("ui_token") as? String)?.takeIf {
                Regex("""[A-Za-z0-9_-]{16,256}""").matches(it)
            } ?: throw ProfileException(
                "Некорректный token оформления подписки. Предыдущий снимок сохранён.")
        } else null
        // Native servers must send a token, because the token authorizes the later native
        // downloads.
        if (native && uiToken == null) {
            throw ProfileException(
                "В ответе подписки отсутствует token оформления. Предыдущий снимок сохранён.")
        }
        // A UI link is required from every server; a missing or blank ui_url fails the refresh.
        val uiSource = strictManifestString(manifest, "ui_url")?.takeIf { it.isNotBlank() }
            ?: throw ProfileException("Обновите сервер подписки: отсутствует ссылка на оформление.")
        val uiUrl = validatedUrl(uiSource)
        if (native) {
            validateNativeURL(uiUrl)
            // For native servers the UI must share the manifest's scheme, host and port.
            if (!sameOrigin(manifestUrl, uiUrl)) originError()
        }
        val warnings = ArrayList<String>()
        // Blank or whitespace-only config and TURN links count as absent.
        val singBoxUrl = strictManifestString(manifest, "sing_box_url")?.trim()?.takeIf { it.isNotEmpty() }
        val turnLink = strictManifestString(manifest, "vk_turn_link")?.trim()?.takeIf { it.isNotEmpty() }
        var vlessConfig: String? = null
        var provisioning: VlessProvisioning? = null
        if (singBoxUrl != null) {
            val configUrl = validatedUrl(singBoxUrl)
            if (native) validateNativeURL(configUrl)
            // The config URL must share the manifest's origin for every server, native or not.
            if (!sameOrigin(manifestUrl, configUrl)) originError()
            // The UI token is sent as a Bearer token only to native servers.
            val response = download(
                configUrl,
                MAX_MANIFEST_BYTES,
                token = if (native) uiToken else null,
                sendDeviceMetadata = true,
            )
            val payload = ConfigurationParser.decodeUtf8(response.bytes)
            // Strict parsing may fail on a non-native payload that is plain VLESS text; the
            // failure is dropped only when the payload does not look like a provisioning envelope.
            val candidate = try {
                StrictJson.objectValue(payload, MAX_MANIFEST_BYTES)
            } catch (error: ProfileException) {
                // Any failure for a native server, or for a payload that advertises provisioning,
                // fails the whole refresh.
                if (!native && !StrictJson.advertisesProvisioning(payload)) null else throw error
            }
            // An object with "kind" or "schemaVersion" is handled as a provisioning envelope; any
            // other payload is tried as a single VLESS config.
            val envelope = candidate?.takeIf {
                it.has("kind") || it.has("schemaVersion")
            }
            if (envelope != null) {
                    // The envelope is decoded from the raw payload. When it is available, every
                    // outbound is checked with parseVless, and one invalid outbound fails the
                    // whole refresh.
                    provisioning = VlessProvisioning.decode(payload).also { value ->
                        if (value.isAvailable) {
                            val outbounds = JSONArray(value.outbounds)
                            for (index in 0 until outbounds.length()) {
                                ConfigurationParser.parseVless(
                                    outbounds.getJSONObject(index).toString(),
                                    validateVless,
                                )
                            }
                        }
                    }
            } else {
                // A bad single VLESS config only adds a warning, and the snapshot is written with
                // vless set to null.
                vlessConfig = try {
                    ConfigurationParser.parseVless(payload, validateVless)
                } catch (_: ProfileException) {
                    null
                }
                if (vlessConfig == null) {
                    warnings += "Конфигурация VLESS некорректна. Режим недоступен."
                }
            }
        }
        // A bad TURN link likewise adds a warning and leaves turn null instead of failing.
        val turnConfig = turnLink?.let {
            try {
                ConfigurationParser.parseTurn(it, store.deviceId)
            } catch (_: ProfileException) {
                warnings += "Ссылка VK TURN некорректна. Режим недоступен."
                null
            }
        }
        // The token and device metadata go to the UI host only when it shares the manifest's
        // origin; a non-native server may put its UI elsewhere.
        val response = download(
            uiUrl,
            SubscriptionUIDocument.MAX_BYTES,
            token = uiToken.takeIf { sameOrigin(manifestUrl, uiUrl) },
            sendDeviceMetadata = sameOrigin(manifestUrl, uiUrl),
        )
        val uiDocument = SubscriptionUIDocument.decode(ConfigurationParser.decodeUtf8(response.bytes))
        // The caller's context is captured before withContext, so the checks inside the IO block
        // use the transaction's own cancellation.
        val callerContext = currentCoroutineContext()
        callerContext.ensureActive()
        val accepted = withContext(Dispatchers.IO) {
            synchronized(gate) {
                callerContext.ensureActive()
                // This generation check and canCommit run inside one gate hold together with the
                // write below, so nothing can invalidate the transaction between the check and the
                // commit.
                if (generation != transaction.generation || !canCommit()) {
                    throw CancellationException("Subscription transaction is no longer current")
                }
                store.withDeviceAccessLock {
                    // Device access is handed to the policy only when a TURN config exists.
                    store.subscriptionPolicy.commit(
                        source = manifestUrl.toExternalForm(),
                        received = if (turnConfig != null) deviceAccess else null,
                    ) {
                        // The lambda gets the current stored snapshot, so fields this refresh does
                        // not set, such as the selected mode, are taken from what is stored now.
                        store.mutate(true) { currentSnapshot ->
                            // Cancellation is checked again at the persistence step.
                            callerContext.ensureActive()
                            // The mode title is read from the old snapshot before
                            // initializeSelection runs on the new one.
                            store.sanitizeSnapshot(
                                currentSnapshot.copy(
                                    source = manifestUrl.toExternalForm(),
                                    uiURL = uiUrl.toExternalForm(),
                                    uiToken = uiToken,
                                    vless = vlessConfig,
                                    turn = turnConfig,
                                    uiDocument = uiDocument,
                                    provisioning = provisioning,
                                    selectedModeTitle = currentSnapshot.selectedMode?.let(currentSnapshot::modeTitle),
                                    updatedAt = System.currentTimeMillis(),
                                    warnings = warnings.toList(),
                                ).initializeSelection()
                            )
                        }
                    }
                }
            }
        }
        // Warnings go back to the caller and are also stored in the snapshot.
        return ImportResult(accepted, warnings.toList())
    }

    // Absent or JSON null gives null; a value of another type, such as the number 5, throws
    // instead of being coerced.
    private fun strictManifestString(root: JSONObject, name: String): String? =
        if (root.has(name) && !root.isNull(name)) {
            (root.opt(name) as? String) ?: throw ProfileException(
                "Сервер вернул некорректные данные подписки. Предыдущий снимок сохранён.",
            )
        } else null

    private fun originError(): Nothing = throw ProfileException(
        "Адрес конфигурации и оформления должен принадлежать серверу подписки. " +
            "Предыдущий снимок сохранён.",
    )

    // Debug HTTP here allows only loopback names, a narrower set than isLocalDebugHost allows in
    // validatedUrl.
    private fun validateNativeURL(url: URL) {
        val secure = url.protocol == "https"
        if (!secure && !(allowDebugHttp && isLoopback(url.host))) invalidUrl()
    }

    private fun isLoopback(host: String): Boolean =
        host.lowercase().removePrefix("[").removeSuffix("]") in
            setOf("localhost", "127.0.0.1", "::1")

    private fun validatedUrl(source: String): URL {
        try {
            val trimmed = source.trim()
            // Checked before parsing: at most 16_384 characters after trimming, and no ASCII
            // control characters or DEL.
            if (trimmed.length > 16_384 || trimmed.any { it.code < 0x20 || it.code == 0x7f }) invalidUrl()
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase()
            // A port of -1 means no port was given and is accepted; 0 and values above 65_535 are
            // rejected, as are user info and fragments.
            if ((scheme != "https" && scheme != "http") || uri.host.isNullOrBlank() ||
                uri.userInfo != null || uri.fragment != null || uri.port == 0 || uri.port > 65_535
            ) invalidUrl()
            if (scheme == "http") {
                // HTTP is accepted only in a debug-enabled repository and only for local hosts;
                // every other http URL gets its own HTTPS-required message.
                if (allowDebugHttp && isLocalDebugHost(uri.host)) return uri.toURL()
                throw ProfileException(
                    "Для подписки нужен HTTPS. Локальный HTTP доступен в debug-сборке " +
                        "по адресу локальной сети.",
                )
            }
            return uri.toURL()
        } catch (error: ProfileException) {
            throw error
        } catch (_: Exception) {
            invalidUrl()
        }
    }

    /**
     * Accepts only loopback names and private or link-local IPv4 literals for debug HTTP.
     */
    private fun isLocalDebugHost(rawHost: String): Boolean {
        val host = rawHost.lowercase().removePrefix("[").removeSuffix("]")
        if (host == "localhost" || host == "::1") return true
        // Only four dotted parts of ASCII digits count as IPv4; "10.0.0" or "1.2.3.x" gives false.
        val octets = host.split('.')
        if (octets.size != 4 || octets.any { part ->
                part.isEmpty() || !part.all { it in '0'..'9' }
            }
        ) return false
        // Digit-only parts too long for an Int make toIntOrNull return null, which returns false.
        val value = octets.map { it.toIntOrNull() ?: return false }
        if (value.any { it !in 0..255 }) return false
        return value[0] == 10 ||
            value[0] == 127 ||
            (value[0] == 192 && value[1] == 168) ||
            (value[0] == 172 && value[1] in 16..31) ||
            (value[0] == 169 && value[1] == 254)
    }

    private fun sameOrigin(first: URL, second: URL): Boolean =
        first.protocol.equals(second.protocol, ignoreCase = true) &&
            first.host.equals(second.host, ignoreCase = true) &&
            first.port.let { if (it == -1) first.defaultPort else it } ==
                second.port.let { if (it == -1) second.defaultPort else it }

    // Turns blocking I/O on an IO thread into a cancellable suspension; the continuation is
    // resumed at most once and only while it is still active.
    private suspend fun download(url: URL, maxBytes: Int, token: String? = null, sendDeviceMetadata: Boolean = false): Response = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            // HttpURLConnection ignores coroutine cancellation, so keep it reachable from cancellation.
            val activeConnection = AtomicReference<HttpURLConnection?>()
            // Disconnecting from the cancellation handler makes a blocked connect or read throw on
            // the worker thread.
            continuation.invokeOnCancellation { activeConnection.get()?.disconnect() }
            Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                var connection: HttpURLConnection? = null
                try {
                    // Checked before and after opening, so a cancellation that came in between
                    // opens no network traffic.
                    if (!continuation.isActive) return@Runnable
                    val opened = (url.openConnection() as HttpURLConnection).also {
                        connection = it
                        activeConnection.set(it)
                    }
                    if (!continuation.isActive) return@Runnable
                    // The budget covers every socket wait and body write. A slowloris server
                    // cannot reset a per-read timeout forever.
                    val deadlineNanos = System.nanoTime() + RESOURCE_TIMEOUT_MS * 1_000_000
                    // The deadline covers the body loop below; the connect and the first response
                    // wait are limited only by REQUEST_TIMEOUT_MS.
                    opened.apply {
                        // Redirects are not followed, so any 3xx response fails the HTTP 200 check
                        // below.
                        instanceFollowRedirects = false
                        requestMethod = "GET"; connectTimeout = REQUEST_TIMEOUT_MS.toInt(); readTimeout = REQUEST_TIMEOUT_MS.toInt()
                        useCaches = false; allowUserInteraction = false
                        // Empty cookie headers mean no stored cookie values go with the request.
                        setRequestProperty("Cookie", "")
                        setRequestProperty("Cookie2", "")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("User-Agent", "VipinApp/${BuildConfig.VERSION_NAME} (Android)")
                        setRequestProperty("X-Subscription-Format", "vipin-v1")
                        setRequestProperty("X-Subscription-Capabilities", "vless-failover-v1 device-access-v1")
                        if (sendDeviceMetadata) {
                            val (os, model) = deviceMetadata()
                            // The hardware id is sent raw; OS version and model go through
                            // sanitizeHeader.
                            setRequestProperty("x-hwid", store.subscriptionHwid)
                            setRequestProperty("x-device-os", "Android")
                            setRequestProperty("x-ver-os", sanitizeHeader(os))
                            setRequestProperty("x-device-model", sanitizeHeader(model)) }
                        token?.let { setRequestProperty("Authorization", "Bearer $it") }
                        setRequestProperty("Accept-Encoding", "gzip")
                        setRequestProperty("Cache-Control", "no-cache") }
                    // Any status but 200 fails, with the code put into the message.
                    if (opened.responseCode != HttpURLConnection.HTTP_OK)
                        throw ProfileException("Сервер подписки вернул HTTP ${opened.responseCode}. Предыдущий снимок сохранён.")
                    // Only identity and gzip bodies are accepted.
                    val encoding = opened.contentEncoding?.lowercase(Locale.ROOT)?.trim()
                    // The encoding is lowercased and trimmed first, so " GZIP" is accepted, while
                    // "br" or "deflate" is rejected.
                    if (encoding != null && encoding !in listOf("identity", "gzip"))
                        throw ProfileException("Сервер использует неподдерживаемое сжатие ответа. Предыдущий снимок сохранён.")
                    // Wire size is the cheap coarse check; the wrapper is the real boundary.
                    if (opened.contentLengthLong > maxBytes) sizeError()
                    // LimitedInput counts bytes as received from the network, so for gzip it
                    // bounds the compressed size, while the loop bounds the decompressed size.
                    val rawInput = LimitedInput(opened.inputStream, maxBytes)
                    val input = if (encoding == "gzip") GZIPInputStream(rawInput) else rawInput
                    val decompressed = ByteArrayOutputStream()
                    input.use {
                        val block = ByteArray(DEFAULT_BUFFER_SIZE)
                        // A cancelled continuation ends the loop without resuming; the
                        // cancellation handler has already finished the coroutine.
                        while (continuation.isActive) {
                            // Example: with 12_000 ms left, the next read may wait 12_000 ms; at
                            // the start, 90_000 ms left is capped to 35_000, and a value below 1
                            // is raised to 1, since 0 would mean no timeout.
                            val remainingMs = (deadlineNanos - System.nanoTime()) / 1_000_000
                            if (remainingMs <= 0L)
                                throw ProfileException("Превышено время загрузки подписки. Предыдущий снимок сохранён.")
                            // No single read may wait past the overall deadline.
                            opened.readTimeout = remainingMs.coerceAtMost(REQUEST_TIMEOUT_MS).coerceAtLeast(1).toInt()
                            val count = it.read(block)
                            // Stops at end of stream.
                            if (count < 0) break
                            // Reject the body once the decompressed size would exceed maxBytes.
                            if (decompressed.size() > maxBytes - count) sizeError()
                            // The check above is written as size > maxBytes - count to avoid
                            // overflow; with maxBytes 8_388_608, size 8_388_000 and count 700,
                            // 8_388_000 > 8_387_908, so the body is rejected.
                            decompressed.write(block, 0, count) } }
                    if (continuation.isActive) continuation.resume(Response(decompressed.toByteArray(),
                        opened.getHeaderField("X-Subscription-Native") == "1")) }
                catch (error: Exception) {
                    // Exceptions other than ProfileException, including timeouts and TLS or gzip
                    // format errors, become one generic network message.
                    if (continuation.isActive) continuation.resumeWithException(
                        if (error is ProfileException) error
                        else ProfileException("Ошибка сети или TLS при загрузке подписки. Предыдущий снимок сохранён."))
                } finally {
                    // Cleared before disconnecting, so a later cancellation does not reach a
                    // connection that is already closed.
                    activeConnection.set(null)
                    connection?.disconnect() } }) } }

    // Keeps printable ASCII only, cuts to 256 characters, and uses "unknown" if blank; "Pixel\n 8"
    // becomes "Pixel 8".
    private fun sanitizeHeader(value: String): String = value
        .filter { it.code in 0x20..0x7e }
        .take(256)
        .ifBlank { "unknown" }

    private fun invalidUrl(): Nothing = throw ProfileException(
        "Введите HTTP(S)-ссылку подписки без логина, пароля и фрагмента.",
    )

    private fun sizeError(): Nothing = throw ProfileException(
        "Ответ сервера превышает допустимый размер. Предыдущий снимок сохранён.",
    )

    // Counts bytes from the wrapped stream and throws a ProfileException as soon as the total
    // would go over `maximum`.
    private class LimitedInput(input: InputStream, private val maximum: Int) :
        FilterInputStream(input) {
        private var received = 0

        private fun record(count: Int) {
            if (count <= 0) return
            // Written as a subtraction to avoid Int overflow; with maximum 10, received 8 and
            // count 3, 8 > 7 throws.
            if (received > maximum - count) {
                throw ProfileException(
                    "Ответ сервера превышает допустимый размер. Предыдущий снимок сохранён.",
                )
            }
            received += count
        }

        // End of stream (-1) is not counted.
        override fun read(): Int = `in`.read().also { value ->
            if (value >= 0) record(1)
        }

        // A -1 or 0 result is ignored by record.
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            `in`.read(buffer, offset, length).also(::record)
    }

    private companion object {
        /**
         * 8 × 1024 × 1024 bytes; used as the limit for the manifest and config downloads.
         */
        const val MAX_MANIFEST_BYTES = 8_388_608
        /**
         * Used as the connect timeout and as the longest wait for any one read.
         */
        const val REQUEST_TIMEOUT_MS = 35_000L
        /**
         * Total time allowed for one body download, measured from just before the request is sent.
         */
        const val RESOURCE_TIMEOUT_MS = 90_000L
    }
}
