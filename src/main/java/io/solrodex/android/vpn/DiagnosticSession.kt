/*
 * Tracks one diagnostic archive session at a time. start opens a session and clears any earlier
 * failure, and unexpected keeps only the first reason while a session is open. finish reports
 * success only when no failure was noted.
 */
package io.solrodex.android.vpn

class DiagnosticSession(private val archive: DiagnosticArchive) {
    private var token: Long? = null
    private var failure: String? = null

    @Synchronized
    fun start(): Long = archive.beginSession().also {
        token = it
        failure = null
    }

    @Synchronized
    fun unexpected(reason: String) {
        if (token != null && failure == null) failure = reason
    }

    @Synchronized
    fun finish(expectedReason: String) {
        val current = token ?: return
        val unexpected = failure
        try {
            archive.finishSession(current, unexpected == null, unexpected ?: expectedReason)
        } finally {
            token = null
            failure = null
        }
    }
}
