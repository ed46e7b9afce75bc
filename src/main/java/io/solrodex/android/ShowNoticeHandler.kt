/*
 * Wraps a notice state as a string callback, so each message passed in is shown through
 * showNotice.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableState
import io.solrodex.android.ui.Notice

internal class ShowNoticeHandler(
    private val notice: MutableState<Notice?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        showNotice(notice, message)
    }
}
