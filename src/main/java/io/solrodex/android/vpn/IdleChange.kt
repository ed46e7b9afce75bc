package io.solrodex.android.vpn

import android.os.PowerManager

/** Device idle (Doze): pause the core on entry, wake it and reconnect on exit. */
internal fun handleIdleChange(service: SolroDexVpnService) {
    val powerManager = service.getSystemService(PowerManager::class.java)
    service.idle = powerManager.isDeviceIdleMode
    if (service.idle) {
        runCatching { service.commandServer?.pause() }
        // Only a wanted tunnel shows RECONNECTING, with packet rates zeroed while idle.
        if (service.desired) {
            VpnController.update {
                it.copy(
                    phase = VpnPhase.RECONNECTING,
                    uploadPacketsPerSecond = 0,
                    downloadPacketsPerSecond = 0,
                )
            }
        }
    } else {
        runCatching { service.commandServer?.wake() }
        // Leaving idle submits a change only when the tunnel is wanted.
        if (service.desired) service.submitChange()
    }
}
