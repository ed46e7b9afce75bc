/*
 * Settles an anchored sheet by running a targeted fling through AnchoredScrollScope, so the
 * fling's scroll steps become clamped drags on the given scope.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.TargetedFlingBehavior

internal suspend fun settleSheet(
    behavior: TargetedFlingBehavior,
    state: AnchoredDraggableState<Boolean>,
    velocity: Float,
    direction: Float,
    scope: AnchoredDragScope,
    anchors: DraggableAnchors<Boolean>,
) {
    // Direction scales velocity, so -1 flips the fling's sign.
    with(behavior) { AnchoredScrollScope(state, anchors, scope).performFling(velocity * direction) }
}
