package io.solrodex.android.ui

import androidx.compose.foundation.gestures.AnchoredDraggableState

private suspend fun AnchoredDraggableState<Boolean>.toggleVpnSheet() {
  // Flips targetValue rather than currentValue, so repeated taps alternate.
  animateTo(!targetValue)
}
