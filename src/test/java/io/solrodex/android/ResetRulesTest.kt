/*
 * Unit-tests two rules without Android or a UI. The first is runResetOperations, fed four
 * callbacks that record the order in which they run. The second is PendingVpnPermission, which
 * hands out its admission once and decides whether a saved admission may be restored.
 */
package io.solrodex.android

import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot
import io.solrodex.android.vpn.ConnectionAdmission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ResetRulesTest {
    @Test
    fun runResetOperationsReportsEachOutcome() = runBlocking {
        // Records which callbacks ran, in order, so each case can check both the outcome and the
        // steps.
        val steps = mutableListOf<String>()
        val stored = Snapshot(source = "https://localhost/s")
        // Wraps runResetOperations so each case chooses whether stop succeeds, whether cleanup
        // throws, and what load returns.
        suspend fun reset(stopped: Boolean, cleanup: () -> Unit, load: () -> Snapshot) = runResetOperations(
            stop = { steps += "stop"; stopped },
            clear = { steps += "clear" },
            cleanup = { steps += "cleanup"; cleanup() },
            load = { steps += "load"; load() },
        )

        // A clean run calls stop, clear and cleanup, never load, and its outcome carries an empty
        // Snapshot.
        assertEquals(ResetOutcome(true, true, Snapshot()), reset(true, {}) { stored })
        assertEquals(listOf("stop", "clear", "cleanup"), steps)

        // A VPN that does not stop leaves everything in place.
        steps.clear()
        assertEquals(ResetOutcome(false, false, null), reset(false, {}) { stored })
        assertEquals(listOf("stop"), steps)

        // A failure after clearing began reloads what is left, or falls back to an empty snapshot.
        steps.clear()
        // Cleanup throws after clear has begun, so load runs and its snapshot becomes the
        // outcome's third value.
        assertEquals(ResetOutcome(false, true, stored), reset(true, { error("disk") }) { stored })
        assertEquals(listOf("stop", "clear", "cleanup", "load"), steps)
        assertEquals(ResetOutcome(false, true, Snapshot()), reset(true, { error("disk") }) { error("gone") })
    }

    @Test
    fun pendingVpnPermissionConsumesOnceAndRestoresOnlyMatchingAdmissions() {
        val admission = ConnectionAdmission("https://localhost/s", SelectedMode.VLESS, 42, 3, 2)
        val pending = PendingVpnPermission(admission)
        // consume(true) returns the admission the first time and null on the second call.
        assertSame(admission, pending.consume(true))
        assertNull(pending.consume(true))
        // consume(false) returns null even on first use.
        assertNull(PendingVpnPermission(admission).consume(false))

        // With true, the restored admission comes back unchanged.
        assertEquals(admission, PendingVpnPermission.restore(admission, true, 9, 2)?.admission)
        // After process death the controller's generation starts over, so the admission takes
        // the current one.
        assertEquals(admission.copy(resetGeneration = 9), PendingVpnPermission.restore(admission, false, 9, 2)?.admission)
        // Each copy is missing a field or carries a non-matching one, and none of them may be
        // restored.
        listOf(
            admission.copy(source = null),
            admission.copy(mode = null),
            admission.copy(appResetEpoch = null),
            admission.copy(appResetEpoch = 1),
            admission.copy(resetGeneration = -1),
        ).forEach { assertNull(it.toString(), PendingVpnPermission.restore(it, true, 3, 2)) }
        // A null fourth argument means nothing can be restored.
        assertNull(PendingVpnPermission.restore(admission, true, 3, null))
    }
}
