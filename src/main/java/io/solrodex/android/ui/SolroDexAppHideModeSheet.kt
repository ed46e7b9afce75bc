/*
 * Animates the anchored state to its false anchor, suspending until the animation ends.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

internal suspend fun AnchoredDraggableState<Boolean>.hideModeSheet() {
  animateTo(false)
}
