/*
 * Adapts showNotice into a one-argument function object bound to a single notice state.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableState

import io.solrodex.android.ui.Notice

internal class ShowNoticeAction(
    private val noticeState: MutableState<Notice?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        showNotice(noticeState, message)
    }
}
