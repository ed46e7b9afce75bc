/*
 * Writes a failover state change into the shared UI state flow while holding the gate lock. It
 * refuses when the connection is no longer current, or when the flow has moved off CONNECTED for
 * this token. It remembers which server last published, for which token and native generation.
 */
package io.solrodex.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow

class FailoverPublisher(private val gate: Any) {
    private var epoch = 0L
    private var nativeGeneration = 0L
    private var owner: Any? = null

    fun publish(
        flow: MutableStateFlow<VpnUiState>,
        server: Any,
        token: Long,
        generation: Long,
        current: () -> Boolean,
        transform: (VpnUiState) -> VpnUiState,
        transition: (VpnUiState, VpnUiState) -> Unit
    ): Boolean = synchronized(gate) {
        while (true) {
            if (!current()) return false
            // Give up once the state moved past this connection, or when this
            // server already published for another native generation.
            val old = flow.value
            if (old.generation != token || old.phase != VpnPhase.CONNECTED) return false
            // For example, after server S published with token 7 and generation 2, a call from S
            // with token 7 and generation 3 is refused.
            if (owner == server && epoch == token && nativeGeneration != generation) return false
            val next = transform(old)
            if (!current()) return false
            // A failed compare-and-set means the flow changed outside the gate, so the loop
            // rereads the state and applies transform again.
            if (flow.compareAndSet(old, next)) {
                owner = server
                epoch = token
                nativeGeneration = generation
                // transition runs only if next is still the current value.
                if (current() && flow.value == next) transition(old, next)
                return true
            }
        }
        false
    }
}
