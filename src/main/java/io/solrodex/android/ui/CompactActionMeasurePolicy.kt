/*
 * Sizes a two-child layout from the first child and centers the second over it. The second child
 * always gets a fixed size of at least 48dp each way. At least two children are required.
 */
package io.solrodex.android.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object CompactActionMeasurePolicy : MeasurePolicy {
  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    // Minimums are dropped so the first child picks its own size; clamping then fits that size to
    // the constraints.
    val trailing = measurables[0].measure(constraints.copy(minWidth = 0, minHeight = 0))
    val width = trailing.width.coerceIn(constraints.minWidth, constraints.maxWidth)
    val height = trailing.height.coerceIn(constraints.minHeight, constraints.maxHeight)
    val action = measurables[1].measure(
      Constraints.fixed(
        width.coerceAtLeast(48.dp.roundToPx()),
        height.coerceAtLeast(48.dp.roundToPx()),
      ),
    )
    return layout(width, height) {
      trailing.place(0, 0)
      // A 30 by 20 dp first child puts a 48 dp square at (-9, -14) dp.
      action.place((width - action.width) / 2, (height - action.height) / 2)
    }
  }
}
