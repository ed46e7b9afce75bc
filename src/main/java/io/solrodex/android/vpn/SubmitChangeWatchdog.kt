/*
 * Times out a stop. After 15 seconds, if the same epoch is still current and cleanup is still
 * pending, it clears desired, sets the ERROR phase with zeroed memory figures, and logs that no
 * new core will be started.
 */
package io.solrodex.android.vpn

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class SubmitChangeWatchdog(
    private val token: Long,
    private val service: SolroDexVpnService
) {
    suspend fun execute() {
        delay(15_000)
        // An epoch change or a finished cleanup turns the timeout into a no-op.
        if (token != service.epoch.get() || !service.cleanupPending) return
        service.desired = false
        VpnController.mutableState.update {
            it.copy(
                phase = VpnPhase.ERROR,
                error = "VPN не остановился за 15 секунд. Дождитесь освобождения ресурсов.",
                rssBytes = 0L,
                pssBytes = 0L,
                coreHeapBytes = 0L,
                coreHeapUpdatedAt = 0L
            )
        }
        service.diagnostics.log("[VPN] Превышено время остановки; новый core не запускается")
    }
}
