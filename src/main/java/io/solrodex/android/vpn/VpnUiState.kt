package io.solrodex.android.vpn

import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.SelectedMode

/**
 * Defaults give a disconnected state with zeroed counters and timestamps.
 */
data class VpnUiState(
    val phase: VpnPhase = VpnPhase.DISCONNECTED,
    val mode: SelectedMode = SelectedMode.VLESS,
    val error: String? = null,
    val txBytes: Long = 0,
    val rxBytes: Long = 0,
    val txSpeed: Long = 0,
    val rxSpeed: Long = 0,
    val rssBytes: Long = 0,
    val pssBytes: Long = 0,
    val coreHeapBytes: Long = 0,
    val coreHeapUpdatedAt: Long = 0,
    val allocations: Int = 0,
    val updatedAt: Long = 0,
    val rssUpdatedAt: Long = 0,
    val pssUpdatedAt: Long = 0,
    val connectedAtElapsed: Long = 0,
    val server: String? = null,
    val selectedOutbound: String? = null,
    val latencyMs: Int? = null,
    val pingLoading: Boolean = false,
    val allDown: Boolean = false,
    // Health of the currently selected outbound; null when not known.
    val primaryHealth: String? = null,
    val runtimeServers: List<RuntimeServerRow> = emptyList(),
    val transportHealth: String = "unknown",
    val transportHealthCheckedAt: Long = 0,
    // Epoch token of the connection this state belongs to.
    val generation: Long = 0,
    val failoverUpdatedAt: Long = 0,
    val routingMode: RoutingMode = RoutingMode.ENABLED,
    val modeTitle: String? = null,
) {
    /**
     * ERROR counts as idle just like DISCONNECTED.
     */
    val isIdle: Boolean get() = phase == VpnPhase.DISCONNECTED || phase == VpnPhase.ERROR
    /**
     * Only idle, CONNECTED and WAITING_FOR_NETWORK allow a switch; every other phase returns
     * false.
     */
    val canSwitch: Boolean
        get() = isIdle || phase == VpnPhase.CONNECTED || phase == VpnPhase.WAITING_FOR_NETWORK
    /**
     * Mode selection allows everything switching does, plus RECONNECTING, so it stays available
     * during a reconnect while switching is blocked.
     */
    val canSelectMode: Boolean
        get() = canSwitch || phase == VpnPhase.RECONNECTING
}

/**
 * One server of the running connection as the VPN card lists it: its shown label, whether it was
 * last found reachable, and its health ("unknown" until checked).
 */
data class RuntimeServerRow(
    val label: String,
    val reachable: Boolean = false,
    val health: String = "unknown",
)
