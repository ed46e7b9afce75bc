/*
 * Holds an immutable snapshot of update progress for the UI; every field defaults to the idle,
 * empty state.
 */
package io.solrodex.android.update

data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val manifest: UpdateManifest? = null,
    val manual: Boolean = false,
    val progress: Int? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long? = null,
    val message: String? = null,
    val fileName: String? = null,
    val installing: Boolean = false,
)
