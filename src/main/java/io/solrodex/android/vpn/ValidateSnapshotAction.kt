/*
 * Exposes service.validateNextSnapshot as a two-argument function value, passing the snapshot and
 * selected mode through unchanged.
 */
package io.solrodex.android.vpn

import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot

internal class ValidateSnapshotAction(
    private val service: SolroDexVpnService,
) : (Snapshot, SelectedMode) -> Unit {
    override fun invoke(snapshot: Snapshot, mode: SelectedMode) {
        service.validateNextSnapshot(snapshot, mode)
    }
}
