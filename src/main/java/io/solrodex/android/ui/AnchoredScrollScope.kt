/*
 * Lets a fling behavior drive an anchored draggable sheet by turning each scroll step into a drag
 * clamped between the outermost anchors.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.ScrollScope

class AnchoredScrollScope(
    private val state: AnchoredDraggableState<Boolean>,
    private val anchors: DraggableAnchors<Boolean>,
    private val dragScope: AnchoredDragScope,
) : ScrollScope {
    override fun scrollBy(pixels: Float): Float {
        val current = state.requireOffset()
        val target = (current + pixels).coerceIn(anchors.minPosition(), anchors.maxPosition())
        dragScope.dragTo(target)
        // Reports only the pixels consumed: offset 100, anchors 0..300, step 250 moves to 300 and
        // returns 200.
        return target - current
    }
}
