/*
 * Samples once a second for the connection epoch named by the token. Each tick it pushes byte
 * totals, per-tick speeds, the core's connection count and memory diagnostics into the shared
 * VpnController state, and it forwards core log lines to diagnostics when no command client is
 * set. A transport error reported by the core, if accepted under the service-wide gate, clears
 * desired, moves the state to STOPPING, submits a change and ends the loop. State writes recheck
 * the token against the service epoch, so a loop whose epoch has moved on stops writing.
 */
package io.solrodex.android.vpn

import android.net.TrafficStats
import android.os.Process
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.VKTurnPrototypeStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray

internal class SamplingLoop(
    private val token: Long,
    private val service: SolroDexVpnService
) {
    /**
     * Samples diagnostics and core stats once a second while the token's epoch
     * is current, alongside a freshness job that is cancelled when sampling ends.
     */
    suspend fun execute(scope: CoroutineScope) {
        val freshnessJob = scope.launch { runFreshness(token, service) }
        // The tunnel's traffic passes through the app's own uid: totals count from the connection's
        // start, speeds are the change since the last tick.
        val txStart = TrafficStats.getUidTxBytes(Process.myUid())
        val rxStart = TrafficStats.getUidRxBytes(Process.myUid())
        var tx = 0L
        var rx = 0L
        try {
            while (scope.isActive) {
                // A newer epoch ends this loop before anything is touched in the tick.
                if (token != service.epoch.get()) break
                service.updateFailover(token)
                val cur = VpnController.state.value
                val diag = service.diagnostics.sample(
                    cur,
                    token,
                    service.networkName(),
                    service.sessionID
                )
                // A failed stats call counts as no stats, which means zero connections and no
                // error.
                val stats: VKTurnPrototypeStats? = runCatching {
                    Libbox.getVKTurnPrototypeStats(service.sessionID)
                }.getOrNull()
                val coreConnections = stats?.activeConnections ?: 0
                val coreError = stats?.error
                if (!coreError.isNullOrBlank()) {
                    // The recheck under the shared gate lets only one path turn desired off. If
                    // the epoch has moved or a stop has already cleared desired, the error is
                    // ignored and sampling goes on.
                    val accepted = synchronized(SolroDexVpnService.gate) {
                        if (token != service.epoch.get() || !service.desired) {
                            false
                        } else {
                            service.diagnostics.unexpected("transport error: $coreError")
                            service.desired = false
                            true
                        }
                    }
                    if (accepted) {
                        // Memory figures are zeroed because the core is going down. The return
                        // below still runs the finally block, so freshness is cancelled.
                        VpnController.mutableState.update {
                            it.copy(
                                phase = VpnPhase.STOPPING,
                                error = service.friendlyError(coreError),
                                rssBytes = 0L,
                                pssBytes = 0L,
                                coreHeapBytes = 0L,
                                coreHeapUpdatedAt = 0L
                            )
                        }
                        service.submitChange()
                        return
                    }
                }
                // For example, a start of 1_000 and a reading of 5_000 give a total of 4_000. If
                // the previous total was 3_000, the speed is 1_000 per tick. On the first tick the
                // speed equals the total, since tx starts at 0.
                val txNow = counted(TrafficStats.getUidTxBytes(Process.myUid()), txStart)
                val rxNow = counted(TrafficStats.getUidRxBytes(Process.myUid()), rxStart)
                // Only mutate current observable state.
                if (token == service.epoch.get()) {
                    VpnController.mutableState.update {
                        it.copy(
                            txBytes = txNow, rxBytes = rxNow, txSpeed = txNow - tx, rxSpeed = rxNow - rx,
                            allocations = coreConnections,
                            rssBytes = diag.rss,
                            pssBytes = diag.pss,
                            rssUpdatedAt = diag.rssAt,
                            pssUpdatedAt = diag.pssAt,
                            coreHeapBytes = diag.coreHeap, coreHeapUpdatedAt = diag.coreHeapAt
                        )
                    }
                }
                // These advance even when the epoch check above skipped the write.
                tx = txNow
                rx = rxNow
                // A read or parse failure drops this tick's log batch. The logs are read even when
                // a command client is set, but they are only recorded when none is.
                runCatching {
                    val lines = JSONArray(Libbox.readAndroidLogs())
                    if (service.commandClient == null) {
                        for (index in 0 until lines.length()) {
                            if (token == service.epoch.get()) {
                                service.diagnostics.log(lines.getString(index))
                            }
                        }
                    }
                }
                delay(1_000)
            }
        } finally {
            freshnessJob.cancel()
        }
    }

    /** Bytes counted since start; an unsupported counter counts none. */
    private fun counted(now: Long, start: Long): Long =
        if (now == TrafficStats.UNSUPPORTED.toLong() || start == TrafficStats.UNSUPPORTED.toLong()) 0 else now - start
}
