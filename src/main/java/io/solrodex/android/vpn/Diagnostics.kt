/*
 * Records diagnostics for a VPN session. It collects the session's secrets from the active
 * snapshot, redacts every message with them plus generic patterns, and routes the result to a
 * DiagnosticArchive session, to an in-memory ring of recent lines published through
 * VpnController.mutableLogs, and to a size-capped vpn.log file. It also writes periodic CSV rows
 * of traffic and memory counters. start opens a session and finish closes it. Disk writes happen
 * only while archiveEpoch is set and the archive still treats that epoch as current, so a
 * superseded session writes nothing. Public entry points are synchronized on the instance.
 */
package io.solrodex.android.vpn

import android.content.Context
import android.os.Debug
import android.os.SystemClock
import io.nekohasekai.libbox.Libbox
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

class Diagnostics(
    private val directory: File,
    private val subscriptionHwid: () -> String?,
    private val elapsedRealtime: () -> Long
) {
    /**
     * Property initializers run in declaration order, so the directory exists before the archive
     * is built below and before recovery runs.
     */
    init {
        directory.mkdirs()
    }
    /**
     * Volatile because redact is not synchronized and may read the list on other threads.
     * Declaring it before archive means redact has a non-null list if the archive calls it during
     * recovery.
     */
    @Volatile private var secrets = emptyList<String>()
    private val archive = DiagnosticArchive(File(directory, "archive"), redact = ::redact)
    private val session = DiagnosticSession(archive)
    init {
        // A recovery failure is swallowed so that construction still succeeds.
        runCatching { archive.recoverInterruptedSession() }
    }
    constructor(context: Context) : this(File(context.filesDir, "diagnostics"), { ProfileStore(context).subscriptionHwid }, SystemClock::elapsedRealtime)
    private var output: FileOutputStream? = null
    private var csv: File? = null
    private var pss = 0L
    private var lastPssAt = 0L
    private var started = 0L
    /**
     * Null means no archive session is open, and disk logging and CSV sampling are then skipped.
     */
    private var archiveEpoch: Long? = null
    private val logLines = ArrayDeque<String>(1_000)
    private val logFile = File(directory, "vpn.log")
    private var logBytes = 0L
    private var logOutput: BufferedOutputStream? = null
    private var logsChanged = false

    @Synchronized
    @Throws(IOException::class)
    fun start(snapshot: Snapshot) {
        // Closes any previous session and its streams before the new one replaces them.
        finish()
        val values = buildList {
            runCatching { subscriptionHwid() }.getOrNull()?.let(::add)
            snapshot.source?.let {
                add(it)
                // A long final path segment is treated as a secret token. For example, a source
                // ending in "/sub/abcdef123" adds "abcdef123", while a segment shorter than 8
                // characters is ignored.
                runCatching { URI(it).path.substringAfterLast('/').takeIf { value -> value.length >= 8 }?.let(::add) }
            }
            snapshot.uiURL?.let(::add); snapshot.uiToken?.let(::add)
            snapshot.vless?.let { runCatching { visit(this@buildList, JSONObject(it)) } }
            snapshot.turn?.let { runCatching { visit(this@buildList, JSONObject(it)) } }
            snapshot.provisioning?.let { runCatching { visit(this@buildList, JSONArray(it.outbounds)) } }
        }
        // Values shorter than 3 characters are dropped so short common substrings are not masked.
        // Longest-first order replaces "abcd1234" whole before a shorter "abcd" could split it.
        secrets = values.filter { it.length >= 3 }.distinct().sortedByDescending { it.length }
        // If the session cannot start, the epoch stays null, so log and sample write nothing to
        // disk for this run.
        archiveEpoch = runCatching { session.start() }.getOrNull()
        started = elapsedRealtime()
        pss = 0L
        lastPssAt = 0L
        val file = File(directory, "vpn-${System.currentTimeMillis()}.csv")
        csv = file
        output = FileOutputStream(file)
        output?.write(
            ("elapsed_seconds,mode,phase,generation,network,turn_active_sessions," +
                "wg_transport_tx_bytes,wg_transport_rx_bytes,user_tx_bytes,user_rx_bytes," +
                "rss_bytes,pss_bytes,go_heap_bytes,goroutines\n").toByteArray()
        )
        // Truncates the previous run's text log. finish has already closed logOutput, so the next
        // write reopens the file in append mode.
        logFile.writeText("")
        logBytes = 0L
        clearLogs()
        // Keeps the three newest CSVs. Names embed the millisecond start time, so with equal digit
        // counts a descending name sort is newest first.
        directory.listFiles { item -> item.extension == "csv" }
            ?.sortedByDescending { it.name }
            ?.drop(3)
            ?.forEach(File::delete)
    }

    // Collects non-blank string values stored under credential-like keys anywhere in the JSON tree.
    private fun visit(values: MutableList<String>, value: Any?) {
        // Recurses through all nested objects and arrays. Matching is by substring, so a key such
        // as "privateKey" matches through "key".
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                val child = value.opt(key)
                val normalized = key.lowercase()
                if (listOf("key", "password", "uuid", "link", "token").any(normalized::contains) && child is String && child.isNotBlank()) {
                    values += child
                }
                visit(values, child)
            }
            is JSONArray -> for (index in 0 until value.length()) visit(values, value.opt(index))
        }
    }

    fun redact(value: String): String {
        // The input is capped at 4,096 characters before any replacement.
        var result = value.take(4_096)
        secrets.forEach { secret -> result = result.replace(secret, "[скрыто]") }
        return redactGeneric(result)
    }

    @Synchronized
    fun event(message: String) {
        // Events are dropped when no session is open.
        val epoch = archiveEpoch ?: return
        runCatching { archive.event(epoch, message) }
    }

    @Synchronized
    fun unexpected(message: String) = session.unexpected(redact(message))

    @Synchronized
    fun log(message: String) {
        val epoch = archiveEpoch
        // A stale epoch drops the line entirely. With no session (null), the line still reaches
        // the in-memory ring but not the disk.
        if (epoch != null && !archive.isCurrent(epoch)) return
        val line = redact(message)
        epoch?.let {
            runCatching {
                if (line.startsWith("[VPN]")) {
                    archive.appendApp(it, line)
                    archive.event(it, line)
                } else {
                    archive.appendCore(it, line)
                }
            }
        }
        // Ring buffer: once it holds 1,000 lines, the oldest is evicted for each new one.
        if (logLines.size == 1_000) logLines.removeFirst()
        logLines.addLast(line)
        logsChanged = true
        val bytes = "$line\n".toByteArray()
        epoch?.let {
            runCatching {
                archive.withCurrent(it) {
                    // Caps vpn.log at 512 KiB by truncating it rather than rotating it. For
                    // example, with 524,200 bytes written, a 100-byte line exceeds 524,288, so the
                    // file restarts empty.
                    if (logBytes + bytes.size > 512 * 1_024) {
                        logOutput?.close(); logOutput = null
                        logFile.writeText("")
                        logBytes = 0
                    }
                    (logOutput ?: BufferedOutputStream(FileOutputStream(logFile, true)).also { file ->
                        logOutput = file
                    }).write(bytes)
                    logBytes += bytes.size
                }
            }
        }
    }

    @Synchronized
    fun publishLogs() {
        if (logsChanged) {
            // Publishes a snapshot copy only when lines changed since the last publish.
            VpnController.mutableLogs.value = logLines.toList()
            logsChanged = false
        }
        runCatching { logOutput?.flush() }
    }
    @Synchronized fun clearLogs() { logLines.clear(); logsChanged = false; VpnController.mutableLogs.value = emptyList() }

    /**
     * The …At fields are elapsedRealtime timestamps. A zero value means the matching figure is
     * unavailable.
     */
    data class MemorySample(val rss: Long, val pss: Long, val rssAt: Long, val pssAt: Long, val coreHeap: Long, val coreHeapAt: Long)

    @Synchronized
    fun sample(state: VpnUiState, generation: Long, network: String, sessionId: Long): MemorySample {
        publishLogs()
        val epoch = archiveEpoch
        if (epoch != null && !archive.isCurrent(epoch)) return MemorySample(0, 0, 0, 0, 0, 0)
        /**
         * VmRSS is reported in kB. "VmRSS:  2048 kB" splits to "2048", which becomes 2,097,152
         * bytes. Any failure yields 0.
         */
        val now = elapsedRealtime(); val rss = runCatching { File("/proc/self/status").useLines { it.firstOrNull { l -> l.startsWith("VmRSS:") }?.trim()?.split(Regex("\\s+"))?.getOrNull(1)?.toLong()?.times(1024) ?: 0L } }.getOrDefault(0L)
        /**
         * PSS is refreshed at most every 30 s. Between refreshes the cached value is reused.
         */
        if (lastPssAt == 0L || now - lastPssAt >= 30_000) {
            pss = runCatching { Debug.MemoryInfo().also(Debug::getMemoryInfo).totalPss.toLong() * 1024 }.getOrDefault(0L)
            lastPssAt = now
        }
        val core = runCatching { Libbox.getVKTurnPrototypeStats(sessionId) }.getOrNull()
        val runtime = runCatching { Libbox.androidRuntimeStats() }.getOrNull()
        /**
         * Column order must match the CSV header written in start and on rotation.
         */
        val line = listOf((now - started) / 1_000.0, state.mode.name, state.phase.name, generation, network, core?.activeConnections ?: 0, core?.txBytes ?: 0L, core?.rxBytes ?: 0L, state.txBytes, state.rxBytes, rss, pss, runtime?.heapBytes ?: 0L, runtime?.goroutines ?: 0).joinToString(",") + "\n"
        epoch?.let {
            runCatching { archive.withCurrent(it) {
                // Rotates to a new CSV at 4 MiB, writes the header again, and prunes files to the
                // three newest.
                if ((csv?.length() ?: 0) >= 4 * 1024 * 1024) {
                    output?.close()
                    csv = File(directory, "vpn-${System.currentTimeMillis()}.csv")
                    output = FileOutputStream(csv)
                    output?.write(("elapsed_seconds,mode,phase,generation,network,turn_active_sessions," +
                            "wg_transport_tx_bytes,wg_transport_rx_bytes,user_tx_bytes,user_rx_bytes," +
                            "rss_bytes,pss_bytes,go_heap_bytes,goroutines\n").toByteArray())
                    directory.listFiles { item -> item.extension == "csv" }
                        ?.sortedByDescending { it.name }
                        ?.drop(3)
                        ?.forEach(File::delete)
                }
                // Flushes after each row, so rows are already on disk if the process dies.
                output?.write(line.toByteArray()); output?.flush()
            } }
        }
        /**
         * PSS is reported only if it was refreshed within 35 s. coreHeapAt is 0 when the runtime
         * stats call failed.
         */
        return MemorySample(rss, if (now - lastPssAt <= 35_000) pss else 0L, now, lastPssAt, runtime?.heapBytes ?: 0L, if (runtime == null) 0L else now)
    }

    @Synchronized
    fun finish(reason: String = "stopped") {
        // A failing session finish is ignored so that the streams below are still closed.
        runCatching { session.finish(reason) }
        archiveEpoch = null
        publishLogs()
        runCatching { output?.close() }
        output = null
        runCatching { logOutput?.close() }
        logOutput = null
    }

    companion object {
        private val HWID_PATTERN = Regex("""(?i)\b[0-9a-f]{64}\b""")
        private val URL_PATTERN = Regex("""(?i)(https?://|wdtt://|vkturnproxy://)[^\s"']+""")
        private val CREDENTIAL_PATTERN = Regex("""(?i)(private[_ -]?key|pre[_ -]?shared[_ -]?key|password|authorization|credential|token|uuid)\s*[:=]\s*[^,\s]+""")
        /**
         * Matches a 44-character base64 string ending in one '=', which is the encoded length of
         * 32 bytes.
         */
        private val KEY_PATTERN = Regex("""[A-Za-z0-9+/]{43}=""")
        private val UUID_PATTERN = Regex("""(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""")

        internal fun redactGeneric(value: String): String {
            // URLs are replaced first, so credentials inside them are removed along with the whole
            // URL.
            var result = value.replace(URL_PATTERN, "[ссылка скрыта]")
            // Keeps the keyword and masks the value. "password: abc" becomes "password=[скрыто]".
            result = result.replace(CREDENTIAL_PATTERN, "$1=[скрыто]")
            result = result.replace(KEY_PATTERN, "[ключ скрыт]")
                .replace(UUID_PATTERN, "[идентификатор скрыт]")
                .replace(HWID_PATTERN, "[идентификатор скрыт]")
            // Any line containing GETCONF or [Interface] is replaced whole, not partially
            // redacted.
            if (result.contains("GETCONF", ignoreCase = true) || result.contains("[Interface]", ignoreCase = true)) {
                return "[TURN] Служебные параметры подключения скрыты"
            }
            // NUL characters become spaces.
            return result.replace('\u0000', ' ')
        }
        /**
         * Returns the CSV with the greatest name, or null if the directory is missing or holds
         * none.
         */
        fun latest(context: Context): File? = File(context.filesDir, "diagnostics").listFiles { it.extension == "csv" }?.maxByOrNull { it.name }
    }
}
