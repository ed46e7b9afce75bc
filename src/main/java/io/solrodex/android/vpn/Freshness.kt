/*
 * Runs a once-a-second sweep over the shared VpnController state that ages out readings nobody has
 * refreshed lately, so stale health, failover and memory figures fall back to unknown, false or
 * zero instead of lingering. The sweep belongs to one service run, identified by the epoch token.
 * It returns as soon as the scope is cancelled or the service epoch moves past that token.
 */
package io.solrodex.android.vpn

import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runFreshness(token: Long, service: SolroDexVpnService) {
        // Stop before the first wait if this run is already cancelled or superseded.
        if (!isActive || token != service.epoch.get()) return
        delay(1_000)
        while (true) {
            val checkedAt = SystemClock.elapsedRealtime()
            // Every field is judged against the same checkedAt inside one update call, and a
            // concurrent writer's change makes update retry rather than be overwritten.
            VpnController.mutableState.update { current ->
                current.copy(
                    transportHealth = freshRuntimeHealth(
                        health = current.transportHealth,
                        checkedAt = current.transportHealthCheckedAt,
                        now = checkedAt,
                        observationGeneration = token,
                        currentGeneration = service.epoch.get(),
                    ),
                    runtimeServers = if (
                        (current.failoverUpdatedAt > 0 &&
                            checkedAt - current.failoverUpdatedAt > 5_000) ||
                        (current.runtimeServers.size == 1 &&
                            current.transportHealthCheckedAt > 0 &&
                            checkedAt - current.transportHealthCheckedAt > 20_000)
                    ) {
                        // Servers go stale when failover data is over 5_000 ms old, or when a lone
                        // server's last health check is over 20_000 ms old. For example, a check
                        // at 10_000 seen at 30_500 is 20_500 ms old, so the server becomes
                        // unreachable with health unknown.
                        current.runtimeServers.map {
                            it.copy(reachable = false, health = "unknown")
                        }
                    } else {
                        current.runtimeServers
                    },
                    allDown = if (
                        current.failoverUpdatedAt > 0 &&
                        checkedAt - current.failoverUpdatedAt > 5_000
                    ) {
                        // Once failover data is stale, it can no longer claim that every server is
                        // down.
                        false
                    } else {
                        current.allDown
                    },
                    primaryHealth = if (
                        current.failoverUpdatedAt > 0 &&
                        checkedAt - current.failoverUpdatedAt > 5_000
                    ) {
                        "unknown"
                    } else {
                        current.primaryHealth
                    },
                    coreHeapBytes = if (checkedAt - current.coreHeapUpdatedAt > 5_000) {
                        // Each memory figure is zeroed once its timestamp lags: core heap and RSS
                        // after 5_000 ms, PSS after 35_000 ms. A timestamp of 0 counts as stale
                        // once uptime passes the threshold.
                        0
                    } else {
                        current.coreHeapBytes
                    },
                    pssBytes = if (checkedAt - current.pssUpdatedAt > 35_000) {
                        0
                    } else {
                        current.pssBytes
                    },
                    rssBytes = if (checkedAt - current.rssUpdatedAt > 5_000) {
                        0
                    } else {
                        current.rssBytes
                    },
                )
            }
            // Check again after writing, so a superseded run stops before sleeping again.
            if (!isActive || token != service.epoch.get()) return
            delay(1_000)
        }
    }
