/*
 * Captures the snapshot source, mode and update time plus the reset generation when a connection
 * is admitted. matches holds only when both nullable fields are set and all four equal the given
 * snapshot and generation; appResetEpoch is never compared.
 */
package io.solrodex.android.vpn

import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot

data class ConnectionAdmission(
    val source: String?,
    val mode: SelectedMode?,
    val updatedAt: Long,
    val resetGeneration: Long,
    val appResetEpoch: Long? = null
) {
    fun matches(snapshot: Snapshot, generation: Long): Boolean =
        source != null && mode != null &&
            source == snapshot.source && mode == snapshot.selectedMode &&
            updatedAt == snapshot.updatedAt && resetGeneration == generation
}
