package io.solrodex.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

// Dismisses the banner once the first pointer is dragged upward by more than 8dp.
internal suspend fun AwaitPointerEventScope.awaitSwipeDismiss(dismiss: () -> Unit) {
  val down = awaitFirstDown(requireUnconsumed = false)
  var event = awaitPointerEvent()
  while (true) {
    // Stops tracking once the first pointer leaves the event.
    val change = event.changes.firstOrNull { it.id == down.id } ?: return
    // Screen y grows downward, so a negative delta is upward movement; 8dp becomes pixels for this
    // density.
    if (change.position.y - down.position.y < -8.dp.toPx()) {
      change.consume()
      dismiss()
      return
    }
    if (event.changes.none { it.pressed }) return
    event = awaitPointerEvent()
  }
}
