package io.solrodex.android.vpn

import io.solrodex.android.data.SelectedMode

internal fun freshRuntimeHealth(
    health: String,
    checkedAt: Long,
    now: Long,
    observationGeneration: Long,
    currentGeneration: Long,
): String =
    if (
        observationGeneration == currentGeneration &&
        checkedAt > 0L && now >= checkedAt && now - checkedAt <= 20_000L
    ) {
        health
    } else {
        "unknown"
    }

internal fun VpnUiState.withProbeResult(
    token: Long,
    selected: String?,
    healthy: Boolean,
    checkedAt: Long,
): VpnUiState {
    if (generation != token || phase != VpnPhase.CONNECTED || selectedOutbound != selected) {
        return this
    }
    return copy(
        runtimeServers =
            if (runtimeServers.size == 1) {
                runtimeServers.map { it.copy(health = if (healthy) "" else "down", reachable = false) }
            } else {
                runtimeServers
            },
        runtimeHealth = if (healthy) "" else "down",
        checkedAt = checkedAt,
    )
}

internal fun matchesTurnRevocation(
    source: String,
    candidateSource: String?,
    mode: SelectedMode,
): Boolean = mode == SelectedMode.TURN && candidateSource?.trim() == source.trim()
