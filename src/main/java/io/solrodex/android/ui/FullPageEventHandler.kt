/*
 * Reads pointer events in an endless loop without consuming them, so it returns only when its
 * coroutine is cancelled.
 */
package io.solrodex.android.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object FullPageEventHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitPointerEventScope { while (true) awaitPointerEvent() }
  }
}
