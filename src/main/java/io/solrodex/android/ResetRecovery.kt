/*
 * Runs the reset steps in order and stops at the first failure. Once clearing has begun, a failure
 * still reloads a snapshot so the shown state matches what remains.
 */
package io.solrodex.android

import io.solrodex.android.data.Snapshot

suspend fun runResetOperations(
    stop: suspend () -> Boolean,
    clear: suspend () -> Unit,
    cleanup: suspend () -> Unit,
    load: suspend () -> Snapshot
): ResetOutcome {
    var clearAttempted = false
    try {
        // A false stop result throws here, so nothing is cleared.
        check(stop())
        clearAttempted = true
        clear()
        cleanup()
        return ResetOutcome(success = true, clearAttempted = true, snapshot = Snapshot())
    } catch (e: Exception) {
        // Any failed step falls through to the recovery below.
    }
    if (!clearAttempted) return ResetOutcome(false, false, null)
    // A failed load yields an empty snapshot.
    val snapshot = runCatching { load() }.getOrElse { Snapshot() }
    return ResetOutcome(success = false, clearAttempted = true, snapshot = snapshot)
}
