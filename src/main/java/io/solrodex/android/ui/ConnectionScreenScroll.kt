/*
 * Scrolls the page to its bottom, skipping the call when nothing overflows.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToEnd(pageScroll: ScrollState) {
  if (pageScroll.maxValue > 0) pageScroll.scrollTo(pageScroll.maxValue)
}
