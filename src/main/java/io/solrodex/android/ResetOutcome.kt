/*
 * Reports whether a reset succeeded, whether clearing began, and what snapshot to show.
 */
package io.solrodex.android

import io.solrodex.android.data.Snapshot

data class ResetOutcome(
    val success: Boolean,
    val clearAttempted: Boolean,
    val snapshot: Snapshot?
)
