/*
 * Keeps redacted diagnostic text in one directory as rolling per-kind files bucketed by time, plus
 * one-off incident files. Two counters persisted as files gate every write: a session epoch bumped
 * by beginSession and reset, and an application reset epoch bumped by beginAppReset. Writers pass
 * back the token they were given, and the write is silently dropped once the stored counter has
 * moved on. One process-wide lock serializes every call, and a map of live owners lets
 * recoverInterruptedSession tell a marker left by a dead process from one held by a running
 * session.
 */
package io.solrodex.android.vpn

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Size- and time-bounded on-device diagnostics whose generation tokens make
 * in-flight writes from a stopped or reset session unable to outlive the reset.
 */
class DiagnosticArchive( private val directory: File, private val ownedDirectory: File? = null, private val exportDirectory: File? = null, private val clock: () -> Long = System::currentTimeMillis, private val redact: (String) -> String,) {
    constructor(context: Context) : this(
        File(context.filesDir, "diagnostics/archive"), File(context.filesDir, "diagnostics"), File(context.cacheDir, "diagnostic-exports"),
        System::currentTimeMillis,
        redact = { Diagnostics.redactGeneric(it) },
    )

    private val epochFile = File(directory, "epoch")
    private val appEpochFile = File(directory, "app-epoch")
    private val marker = File(directory, "active")
    /**
     * The canonical path makes two instances that reach the same directory by different paths
     * share one owner entry.
     */
    private val ownerKey: String get() = directory.canonicalPath

    companion object {
        /**
         * The lock sits in the companion, so all instances in the process share it and cannot
         * interleave updates to the same files.
         */
        private val lock = Any()
        /**
         * This map is held only in memory, so after a process restart it is empty and any leftover
         * marker counts as interrupted.
         */
        private val activeOwners = mutableMapOf<String, Long>()
    }

    /**
     * A missing or unparseable file reads as 0, so the first beginSession returns 1.
     */
    private fun epoch() = runCatching { epochFile.readText().toLongOrNull() ?: 0L }.getOrDefault(0L)

    private fun prepare() { directory.mkdirs() }

    fun currentEpoch(): Long = synchronized(lock) { epoch() }

    /**
     * Unlike epoch(), a corrupt or negative value throws instead of defaulting, while a missing
     * file still means 0.
     */
    fun currentAppEpoch(): Long = synchronized(lock) {
        if (!appEpochFile.exists()) return@synchronized 0L
        runCatching { appEpochFile.readText().toLong() }
            .getOrNull()
            ?.takeIf { it >= 0 }
            ?: throw IOException("Unable to read application reset epoch")
    }

    fun beginAppReset(): Long = synchronized(lock) {
        prepare()
        val next = currentAppEpoch() + 1
        // The value is written to a temporary file, synced and then renamed, so a crash leaves
        // either the old or the new counter.
        val temporary = File(directory, "app-epoch.tmp")
        temporary.outputStream().use {
            it.write(next.toString().toByteArray())
            it.fd.sync()
        }
        check(temporary.renameTo(appEpochFile)) { "Unable to persist application reset epoch" }
        next
    }

    @Throws(IOException::class)
    fun recordAppEvent(token: Long, event: AppDiagnosticEvent) = synchronized(lock) {
        if (token != currentAppEpoch()) return@synchronized
        val message = "application event: ${event.name}"
        // Application events go to both the app stream and the shared events stream.
        append("app", 3_600_000, 32 * 1024, 48, message)
        append("events", 3_600_000, 32 * 1024, 48, message)
    }

    fun recordApplicationError(token: Long, error: AppDiagnosticError) = synchronized(lock) {
        if (token != currentAppEpoch()) return@synchronized
        prepare()
        // The random UUID keeps names distinct when two incidents land in the same millisecond.
        File(directory, "incident-${System.currentTimeMillis()}-${UUID.randomUUID()}.txt")
            .writeText(redact("application error: ${error.name}").take(32 * 1024))
    }

    @Throws(IOException::class)
    fun beginSession(): Long = synchronized(lock) {
        prepare()
        val next = epoch() + 1
        // The epoch is stored before the marker, so older tokens are already rejected by the time
        // the new session looks active.
        epochFile.writeText(next.toString())
        append("events", 3_600_000, 32 * 1024, 48, "session started")
        marker.writeText(next.toString())
        activeOwners[ownerKey] = next
        next
    }

    /**
     * A matching token still fails once finishSession has removed the marker.
     */
    fun isCurrent(token: Long): Boolean = synchronized(lock) { token == epoch() && marker.exists() }

    /**
     * The block runs while the lock is held, so the epoch cannot change underneath it.
     */
    internal fun withCurrent(token: Long, block: () -> Unit) = synchronized(lock) {
        if (token == epoch() && marker.exists()) block()
    }

    @Throws(IOException::class)
    fun appendApp(token: Long, message: String) = synchronized(lock) {
        if (!isCurrent(token)) return@synchronized
        append("app", 3_600_000, 32 * 1024, 48, message)
    }

    @Throws(IOException::class)
    fun appendCore(token: Long, message: String) = synchronized(lock) {
        if (token != epoch() || !marker.exists()) return@synchronized
        // Core logs use one-minute buckets, 512 KiB per file and 11 buckets, under a prefix that
        // carries the token.
        append("core-$token", 60_000, 512 * 1024, 11, message)
        // Keeps the three newest core generations. With generations 7, 6, 5 and 4 on disk, only 4
        // is left after drop(3), and every core-4 file is removed.
        val oldGenerations = directory.listFiles()
            ?.mapNotNull { Regex("""core-(\d+)-""").find(it.name)?.groupValues?.get(1)?.toLongOrNull() }
            ?.distinct()?.sortedDescending()
            ?.drop(3)?.toSet().orEmpty()
        directory.listFiles()?.filter {
            Regex("""core-(\d+)-""").find(it.name)?.groupValues?.get(1)?.toLongOrNull() in oldGenerations
        }?.forEach(File::delete)
    }

    @Throws(IOException::class)
    fun event(token: Long, message: String) = synchronized(lock) {
        if (token == epoch()) append("events", 3_600_000, 32 * 1024, 48, message)
    }
    fun incident(token: Long, message: String) = synchronized(lock) {
        if (token != epoch()) return@synchronized
        prepare()
        File(directory, "incident-${System.currentTimeMillis()}-${UUID.randomUUID()}.txt")
            .writeText(redact(message).take(32 * 1024))
    }

    @Throws(IOException::class)
    fun finishSession(token: Long, expected: Boolean, reason: String) = synchronized(lock) {
        try {
            if (token != epoch() || !marker.exists()) return@synchronized
            event(token, "session ended: ${if (expected) "expected" else "unexpected"}: $reason")
            if (!expected) incident(token, "unexpected disconnect: $reason")
            if (!marker.delete()) throw IOException("Unable to clear diagnostic session marker")
        } finally {
            // This runs even when an early check fails or the marker delete throws, but it only
            // clears the entry if it still holds this token.
            if (activeOwners[ownerKey] == token) activeOwners.remove(ownerKey)
        }
    }

    fun recoverInterruptedSession() = synchronized(lock) {
        if (marker.exists() && activeOwners[ownerKey] == null) {
            // The current epoch is passed, so the incident check always passes.
            incident(epoch(), "interrupted session: unknown reason")
            marker.delete()
        }
    }

    @Throws(IOException::class)
    private fun append(kind: String, duration: Long, limit: Int, count: Int, message: String) {
        prepare()
        // With a clock of 7,200,000 and a one-hour duration, the bucket is 2 and the file is named
        // events-2.txt.
        val bucket = clock() / duration
        val file = File(directory, "$kind-$bucket.txt")
        val bytes = (redact(message).take(4_096) + "\n").toByteArray()
        // When the file would exceed the limit, it is cut to the part after the first newline at
        // or beyond size minus half the limit, so no partial line survives. If no newline is
        // found, the file is emptied.
        if (file.length() + bytes.size > limit) {
            val tail = file.readBytes().let { current ->
                val startAt = (current.size - limit / 2).coerceAtLeast(0)
                val line = current.indexOfFirstFrom(startAt, '\n'.code.toByte())
                if (line >= 0) current.copyOfRange(line + 1, current.size) else ByteArray(0)
            }
            file.writeBytes(tail)
        }
        file.appendBytes(bytes)
        // With bucket 100 and count 48, the window is 53 to 100. Files stamped 52 or 101 are
        // deleted, then only the 48 newest remaining files are kept.
        val oldest = bucket - count + 1
        val records = directory.listFiles().orEmpty().mapNotNull {
            it.name.takeIf { n -> n.startsWith("$kind-") && it.extension == "txt" }
                ?.removePrefix("$kind-")?.removeSuffix(".txt")?.toLongOrNull()?.let { stamp -> it to stamp }
        }
        records.filter { it.second !in oldest..bucket }.forEach { deleteOwned(it.first) }
        records.filter { it.second in oldest..bucket && it.first.exists() }.sortedByDescending { it.second }.drop(count).forEach { deleteOwned(it.first) }
    }

    /**
     * Returns -1 when no match is found, including when startIndex is at or past the end.
     */
    private fun ByteArray.indexOfFirstFrom(startIndex: Int, value: Byte) =
        (startIndex until size).firstOrNull { this[it] == value } ?: -1

    fun read(): String = synchronized(lock) {
        // Joins every txt file in lexicographic name order and redacts again on the way out.
        directory.listFiles()?.filter { it.extension == "txt" }?.sortedBy { it.name }
            ?.joinToString("\n") { redact(it.readText()) }.orEmpty()
    }

    fun export(destination: File): File = synchronized(lock) {
        destination.parentFile?.mkdirs()
        // An existing destination makes check throw rather than overwrite.
        check(destination.createNewFile()) { "Export already exists" }
        destination.writeText(read())
        destination
    }

    fun export(): File = synchronized(lock) {
        val destination = exportDirectory ?: error("No export directory")
        val exported = export(File(destination, "diagnostics-${UUID.randomUUID()}.txt"))
        // Exports older than 24 hours are removed, except the one just written.
        val cutoff = clock() - 86_400_000
        destination.listFiles()?.filter {
            it.isFile && it.name.startsWith("diagnostics-") && it.extension == "txt" &&
                it != exported && it.lastModified() < cutoff
        }?.forEach(File::delete)
        exported
    }

    fun delete(): Unit? = synchronized(lock) {
        // Only incident files are removed here, and null is returned when the directory cannot be
        // listed.
        val files = directory.listFiles() ?: return@synchronized null
        files.filter {
            it.name.startsWith("incident-") && it.extension == "txt"
        }.forEach(::deleteOwned)
    }

    fun reset(appResetToken: Long? = null) = synchronized(lock) {
        prepare()
        when {
            // Only a token equal to the current application epoch reuses it; any other value or
            // null starts a new application reset.
            appResetToken != null && appResetToken == currentAppEpoch() -> Unit
            appResetToken != null -> beginAppReset()
            else -> beginAppReset()
        }
        // Bumping the session epoch invalidates every outstanding session token before the files
        // go.
        epochFile.writeText((epoch() + 1).toString())
        activeOwners.remove(ownerKey)
        // Everything except the two counters is removed, including the session marker.
        directory.listFiles()?.filterNot {
            it == epochFile || it == appEpochFile
        }?.forEach(::deleteOwned)
        ownedDirectory?.listFiles()?.filter {
            it.isFile && (it.name == "vpn.log" || it.extension == "csv")
        }?.forEach(::deleteOwned)
        exportDirectory?.let(::deleteOwned)
        VpnController.mutableLogs.value = emptyList()
    }

    private fun deleteOwned(file: File) {
        // A missing file is fine, but a failed deletion throws IOException.
        if (file.exists() && !file.deleteRecursively()) throw IOException("Unable to delete diagnostic data")
    }
}
