/*
 * Reads the device idle flag into service.idle and acts on it. On entry, a desired tunnel is shown
 * as reconnecting with zero speeds. On exit, a desired tunnel is resubmitted through submitChange.
 */
package io.solrodex.android.vpn

import android.os.PowerManager
import kotlinx.coroutines.flow.update

/** Device idle (Doze): pause the core on entry, wake it and reconnect on exit. */
internal fun handleIdleChange(service: SolroDexVpnService) {
    val powerManager = service.getSystemService(PowerManager::class.java) ?: return
    service.idle = powerManager.isDeviceIdleMode
    if (service.idle) {
        // Failures from pause, and from wake below, are ignored.
        runCatching { service.commandServer?.pause() }
        if (service.desired) {
            VpnController.mutableState.update {
                it.copy(
                    phase = VpnPhase.RECONNECTING,
                    txSpeed = 0,
                    rxSpeed = 0,
                )
            }
        }
    } else {
        runCatching { service.commandServer?.wake() }
        if (service.desired) service.submitChange()
    }
}
