/*
 * Reloads the snapshot on the IO dispatcher and publishes it only if it still belongs to the
 * requested source and no newer operation has begun.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSnapshot(
    source: String,
    snapshotState: MutableState<Snapshot>,
    operationGeneration: MutableLongState,
    store: ProfileStore,
) {
    if (snapshotState.value.source != source) {
        return
    }
    // Read before suspending; if the counter moves from, say, 4 to 5 during the load, the result
    // is dropped.
    val generation = operationGeneration.longValue
    val previous = snapshotState.value
    val refreshed = withContext(Dispatchers.IO) {
        loadSanitizedSnapshot(store, previous)
    }
    // Drop the result if another operation started or the source changed meanwhile.
    if (
        generation == operationGeneration.longValue &&
        snapshotState.value.source == source
    ) {
        snapshotState.value = refreshed
    }
}
