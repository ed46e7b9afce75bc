/*
 * Changes the VPN routing mode, then reloads the profile snapshot and publishes it to Compose
 * state, with both blocking calls on the IO dispatcher.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.Snapshot
import io.solrodex.android.vpn.VpnController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Callers pass the operationGeneration value that was current when they launched this job.
 */
internal suspend fun routingSwitchJob(
    generation: Long,
    activity: MainActivity,
    routing: RoutingMode,
    store: ProfileStore,
    operationGeneration: MutableLongState,
    snapshotState: MutableState<Snapshot>,
) {
    withContext(Dispatchers.IO) { VpnController.switchRouting(activity, routing) }
    // These steps run in order, so the store is read after switchRouting returns.
    val snapshot = withContext(Dispatchers.IO) { store.load() }
    // Apply the reloaded snapshot only if no newer operation started and the app was not reset.
    if (generation == operationGeneration.longValue && !VpnController.isApplicationReset) {
        snapshotState.value = snapshot
    }
}
