/*
 * Flips a Boolean anchored sheet to its other anchor with an animation, so the caller must run it
 * inside a coroutine.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

internal suspend fun AnchoredDraggableState<Boolean>.toggleModeSheet() {
  // Uses targetValue, so toggling mid-animation reverses the pending target.
  animateTo(!targetValue)
}
