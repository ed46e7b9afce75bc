/*
 * Animates the anchored state to the opposite of its target, so repeated calls alternate.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

internal suspend fun AnchoredDraggableState<Boolean>.toggleVpnSheet() {
  animateTo(!targetValue)
}
