/*
 * Holds the process-wide VPN UI state and serializes user actions against the VPN service. connect
 * validates under connectGate, takes a numbered request, checks the profile under the device
 * access lock and starts the foreground service. Disconnects, resets and TURN revocations cancel
 * by bumping the request counter, so any step holding an older number stops touching state. Mode
 * and routing switches either hand off to a running service or are saved directly, and a count of
 * in-flight switches blocks application resets. The top-level helpers discard stale health and
 * probe results.
 */
package io.solrodex.android.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.SelectedMode
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Returns health only for the current observation generation and for a check at most 20 s old. A
 * checkedAt of 0 means never checked, and a time later than now is rejected. For example, checked
 * at 100_000 with now at 125_000 gives 25_000 > 20_000, so the result is "unknown".
 */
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
    // A probe from another generation, one that finishes after the phase left CONNECTED, or one
    // for a different outbound is dropped and the state is returned unchanged.
    if (generation != token || phase != VpnPhase.CONNECTED || selectedOutbound != selected) {
        return this
    }
    return copy(
        runtimeServers =
            if (runtimeServers.size == 1) {
                // Per-server health is set only when exactly one server exists; with several, only
                // the transport-wide fields change. A healthy result is written as an empty health
                // string.
                runtimeServers.map { it.copy(health = if (healthy) "" else "down", reachable = healthy) }
            } else {
                runtimeServers
            },
        transportHealth = if (healthy) "" else "down",
        transportHealthCheckedAt = checkedAt,
    )
}

/**
 * Matches only in TURN mode and compares trimmed sources, so a null candidate never matches.
 */
internal fun matchesTurnRevocation(
    source: String,
    candidateSource: String?,
    mode: SelectedMode,
): Boolean = mode == SelectedMode.TURN && candidateSource?.trim() == source.trim()

object VpnController {
    internal val mutableState = MutableStateFlow(VpnUiState())
    val state = mutableState.asStateFlow()

    internal val mutableLogs = MutableStateFlow<List<String>>(emptyList())
    val logs = mutableLogs.asStateFlow()
    @Volatile
    internal var service: SolroDexVpnService? = null
    // Counts mode or routing switches in progress and is read and changed only under connectGate.
    // While it is nonzero, beginApplicationReset refuses to start.
    private var switching = 0
    private val connectGate = Any()
    // Each connect or cancel increments this counter, and a request is identified by the value it
    // received, so any later increment makes that request stale.
    private val connectionRequests = AtomicLong()
    // Incremented each time an application reset starts, so admissions carrying an older value are
    // refused.
    private val resetEpoch = AtomicLong()
    @Volatile
    private var connectionRequested = false
    @Volatile
    private var applicationReset = false
    // Source and mode of the request handed to the service, cleared on cancel, so
    // applyDeviceAccess can tell whether a revocation applies to it.
    private var queuedSource: String? = null
    private var queuedMode: SelectedMode? = null
    val applicationResetGeneration: Long
        get() = resetEpoch.get()
    val isApplicationReset: Boolean
        get() = applicationReset

    // Checked without the lock, so connect repeats the check under connectGate before starting the
    // service.
    internal fun isConnectRequestCurrent(request: Long): Boolean =
        !applicationReset && connectionRequested && connectionRequests.get() == request

    // Accept only the latest still-current request.
    internal fun currentConnectRequest(): Long? = synchronized(connectGate) {
        // Yields null after a cancel or during a reset.
        connectionRequests.get().takeIf(::isConnectRequestCurrent)
    }

    // A null service counts as having no cleanup pending.
    fun isIdle(): Boolean = state.value.isIdle && service?.cleanupPending != true

    fun beginApplicationReset(): Boolean = synchronized(connectGate) {
        // Refuses during an existing reset or while a switch is running. On success it cancels any
        // queued connect, and endApplicationReset must later clear the flag.
        if (applicationReset || switching != 0) return@synchronized false
        applicationReset = true
        resetEpoch.incrementAndGet()
        cancelConnectRequest()
        true
    }

    fun endApplicationReset() = synchronized(connectGate) { applicationReset = false }

    internal fun cancelConnectRequest(): Long = synchronized(connectGate) {
        connectionRequested = false
        queuedSource = null
        queuedMode = null
        // Returns the new counter value, which invalidates every request number issued before it.
        connectionRequests.incrementAndGet()
    }

    fun connect(context: Context, admission: ConnectionAdmission? = null) {
        val request = synchronized(connectGate) {
            if (applicationReset || !isIdle()) return
            if (admission != null && admission.resetGeneration != resetEpoch.get()) return
            // If the archive epoch cannot be read it becomes null and no longer matches, so the
            // connect is refused.
            if (
                admission?.appResetEpoch != null &&
                runCatching { DiagnosticArchive(context).currentAppEpoch() }.getOrNull() !=
                admission.appResetEpoch
            ) return
            connectionRequested = true
            // The incremented value becomes this call's request number, and the bare PREPARING
            // state is set before the lock is released.
            connectionRequests.incrementAndGet().also {
                mutableState.value = VpnUiState(
                    phase = VpnPhase.PREPARING,
                )
            }
        }
        try {
            val profile = ProfileStore(context).load()
            // The profile is loaded outside the lock, so it is checked again against the
            // admission.
            if (admission != null && !admission.matches(profile, resetEpoch.get())) {
                // State is cleared only if no newer connect or cancel has taken over in the
                // meantime.
                if (isConnectRequestCurrent(request)) {
                    cancelConnectRequest()
                    mutableState.value = VpnUiState()
                }
                return
            }
            val mode = profile.selectedMode
            if (mode == null || !profile.hasMode(mode)) {
                if (isConnectRequestCurrent(request)) {
                    cancelConnectRequest()
                    mutableState.update {
                        it.copy(
                            phase = VpnPhase.ERROR,
                            error = "Выбранный режим недоступен. Выберите доступный режим подключения.",
                        )
                    }
                }
                return
            }

            val deviceProfiles = ProfileStore(context)
            deviceProfiles.withDeviceAccessLock {
                // With an admission, the profile is reloaded under the device access lock, so the
                // checks below see the latest stored copy.
                val fencedProfile = if (admission == null) profile else deviceProfiles.load()
                synchronized(connectGate) {
                    // A disconnect or a newer request since then ends this attempt without
                    // touching state.
                    if (!isConnectRequestCurrent(request)) return@withDeviceAccessLock
                    if (admission != null && !admission.matches(fencedProfile, resetEpoch.get())) {
                        cancelConnectRequest()
                        mutableState.value = VpnUiState()
                        return@withDeviceAccessLock
                    }
                    // A TURN profile with no source, or with a denied source, fails with an error
                    // instead of starting.
                    if (
                        mode == SelectedMode.TURN &&
                        (profile.source == null || deviceProfiles.isTurnAccessDenied(profile.source))
                    ) {
                        cancelConnectRequest()
                        mutableState.update {
                            it.copy(
                                phase = VpnPhase.ERROR,
                                error = "Доступ к VK TURN ограничен.",
                            )
                        }
                        return@withDeviceAccessLock
                    }
                    // Recorded before the service starts, so applyDeviceAccess can cancel this
                    // request.
                    queuedSource = profile.source
                    queuedMode = mode
                    mutableState.value = VpnUiState(
                        phase = VpnPhase.PREPARING,
                        mode = mode,
                        modeTitle = profile.modeTitle(mode),
                        routingMode = profile.routingMode,
                    )
                    // The intent carries this call's request number.
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, SolroDexVpnService::class.java)
                            .setAction(SolroDexVpnService.ACTION_CONNECT)
                            .putExtra(SolroDexVpnService.EXTRA_REQUEST, request),
                    )
                }
            }
        } catch (_: Exception) {
            // Any failure, including one in the profile store, becomes an error only if this
            // request is still current.
            if (isConnectRequestCurrent(request)) {
                cancelConnectRequest()
                mutableState.update {
                    it.copy(phase = VpnPhase.ERROR, error = "Не удалось запустить VPN.")
                }
            }
        }
    }

    fun disconnect(context: Context) {
        // Cancelling first makes any in-progress connect stale, and with no service the state is
        // reset directly.
        cancelConnectRequest()
        service?.requestStop() ?: run { mutableState.value = VpnUiState() }
    }

    fun applyDeviceAccess(context: Context, source: String) {
        // A failed lookup counts as denied.
        val accessDenied = runCatching { ProfileStore(context).isTurnAccessDenied(source) }.getOrDefault(true)
        var queuedRequestCancelled = false
        if (accessDenied) {
            synchronized(connectGate) {
                // Cancel only a queued request that the revocation applies to.
                if (connectionRequested && queuedMode != null && matchesTurnRevocation(source, queuedSource, queuedMode!!)) {
                    // The flag ensures an error is shown when no service is running to report the
                    // revocation.
                    cancelConnectRequest()
                    queuedRequestCancelled = true
                }
            }
            // A running service handles the revocation itself; with none, only a cancelled queued
            // request produces the error.
            service?.revokeTurn(source) ?: if (queuedRequestCancelled) {
                mutableState.update {
                    it.copy(phase = VpnPhase.ERROR, error = "Доступ к VK TURN ограничен.")
                }
            } else Unit
        }
    }

    suspend fun stopAndAwait(context: Context): Boolean {
        disconnect(context)
        // Polls every 50 ms for up to 15 s until the service is gone and the state is idle,
        // returning false on timeout.
        return withTimeoutOrNull(15_000) {
            while (service != null || !isIdle()) delay(50)
            true
        } ?: false
    }

    fun switchMode(context: Context, mode: SelectedMode) {
        // These prechecks run without the lock, so the reset flag is checked again under it before
        // the switch is counted.
        if (applicationReset || !state.value.canSelectMode || (state.value.isIdle && service?.cleanupPending == true)) return
        synchronized(connectGate) { if (applicationReset) return; switching++ }
        try {
            val profiles = ProfileStore(context)
            val profile = profiles.load()
            if (!profile.hasMode(mode)) {
                reportError("Выбранный режим недоступен для этой подписки.")
                return
            }
            val activeService = service
            // A running, non-idle service applies the new mode itself; otherwise the mode is saved
            // to the profile and mirrored into the state.
            if (activeService != null && !state.value.isIdle) {
                activeService.requestMode(mode)
            } else {
                profiles.selectMode(mode)
                mutableState.update { it.copy(mode = mode, error = null, modeTitle = profile.modeTitle(mode)) }
            }
        } catch (_: Exception) {
            reportError("Не удалось сохранить выбранный режим.")
        } finally {
            // Runs on every exit, including early returns, so the switch count cannot stay raised
            // and block resets.
            synchronized(connectGate) { switching-- }
        }
    }

    fun switchRouting(context: Context, mode: RoutingMode) {
        if (applicationReset || !state.value.canSwitch || service?.cleanupPending == true) return
        synchronized(connectGate) { if (applicationReset) return; switching++ }
        try {
            val profiles = ProfileStore(context)
            // Choosing the current routing does nothing, and the finally block still undoes the
            // count.
            if (profiles.load().routingMode == mode) return
            val activeService = service
            if (activeService != null && !state.value.isIdle) {
                activeService.requestRouting(mode)
            } else {
                profiles.mutate { it.copy(routingMode = mode) }
                mutableState.update { it.copy(error = null, routingMode = mode) }
            }
        } catch (_: Exception) {
            reportError("Не удалось сохранить роутинг.")
        } finally {
            synchronized(connectGate) { switching-- }
        }
    }

    fun resetNativeSetup(): Boolean = SolroDexVpnService.resetNativeSetup()

    fun testPing() {
        // Does nothing when no service is attached.
        service?.requestPing()
    }
    fun dismissError() = mutableState.update { it.copy(error = null) }
    // Only the error text changes; the phase stays as it is.
    internal fun reportError(message: String) {
        mutableState.update { it.copy(error = message) }
    }

    fun diagnosticsFile(context: Context): File? = Diagnostics.latest(context)
}
