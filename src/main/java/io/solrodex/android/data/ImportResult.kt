package io.solrodex.android.data

/**
 * Pairs an imported snapshot with its non-fatal warnings, which are empty by default.
 */
data class ImportResult(
    val snapshot: Snapshot,
    val warnings: List<String> = emptyList(),
)
