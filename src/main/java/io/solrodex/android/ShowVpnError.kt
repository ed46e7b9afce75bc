/*
 * Posts the VPN state's current error as a notice; when there is no error, nothing is posted.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.solrodex.android.ui.Notice
import io.solrodex.android.vpn.VpnUiState

internal fun showVpnError(
    uiState: State<VpnUiState>,
    noticeState: MutableState<Notice?>,
) {
    uiState.value.error?.let { noticeState.showNotice(it) }
}
