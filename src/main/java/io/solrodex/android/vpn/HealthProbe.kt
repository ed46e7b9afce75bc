/*
 * Probes an outbound every 10 seconds while this service run is current, still wanted and still
 * has a command server, and records each result in the shared VPN state. The probe runs under the
 * service's healthProbeLock. Before probing and again before recording, the loop checks that the
 * epoch token, the desired flag and the command server instance are unchanged, so a result from a
 * replaced server or an old run is dropped.
 */
package io.solrodex.android.vpn

import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.runHealthProbe(token: Long, service: SolroDexVpnService) {
        while (isActive && token == service.epoch.get() && service.desired) {
            // Captured once per pass; the identity checks later compare against this instance.
            val server = service.commandServer ?: break
            // The tag read here is the one recorded, even if the selection changes during the
            // probe.
            val outboundTag = VpnController.state.value.selectedOutbound
            // With exactly one runtime server, it is shown reachable before each probe unless the
            // last probe found it down.
            VpnController.mutableState.update { current ->
                if (current.runtimeServers.size != 1) current
                else current.copy(runtimeServers = current.runtimeServers.map {
                    it.copy(reachable = it.health != "down")
                })
            }
            val reachable: Boolean?
            service.healthProbeLock.withLock {
                reachable = if (
                    token == service.epoch.get() &&
                    server === service.commandServer &&
                    service.desired
                ) {
                    // A probe that throws is recorded as unreachable (false).
                    runCatching { server.probeOutbound("vk-wg", 5_000) }
                        .getOrDefault(false)
                } else {
                    // null marks a pass whose run or server changed while it waited for the lock.
                    null
                }
            }
            // A null result ends the loop.
            val probeResult = reachable ?: break
            val checkedAt = SystemClock.elapsedRealtime()
            VpnController.mutableState.update { current ->
                if (
                    token != service.epoch.get() ||
                    !service.desired ||
                    server !== service.commandServer
                ) {
                    // Leave the state untouched if the run or server changed during the probe.
                    current
                } else {
                    current.withProbeResult(
                        token = token,
                        selected = outboundTag,
                        healthy = probeResult,
                        checkedAt = checkedAt,
                    )
                }
            }
            delay(10_000)
        }
    }
