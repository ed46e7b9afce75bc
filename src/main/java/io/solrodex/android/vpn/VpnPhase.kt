/*
 * Lists the stages a VPN connection moves through, plus an error stage.
 */
package io.solrodex.android.vpn

enum class VpnPhase {
    DISCONNECTED,
    PREPARING,
    BOOTSTRAPPING,
    CONNECTING,
    CONNECTED,
    WAITING_FOR_NETWORK,
    RECONNECTING,
    STOPPING,
    ERROR,
}
