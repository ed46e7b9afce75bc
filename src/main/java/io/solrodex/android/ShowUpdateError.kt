/*
 * Posts the update message as a notice only when the phase is ERROR and manual is false; a null
 * message posts nothing.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.solrodex.android.ui.Notice
import io.solrodex.android.update.UpdatePhase
import io.solrodex.android.update.UpdateUiState

internal fun showUpdateError(
    updateState: State<UpdateUiState>,
    noticeState: MutableState<Notice?>,
) {
    if (updateState.value.phase == UpdatePhase.ERROR && !updateState.value.manual) {
        updateState.value.message?.let { noticeState.showNotice(it) }
    }
}
