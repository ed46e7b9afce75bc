/*
 * Wraps a dismiss call with three captured values as a function object, usable wherever a
 * no-argument callback is expected.
 */
package io.solrodex.android.ui

import androidx.compose.runtime.MutableState

internal class SolroDexAppDismissAction(
  private val cancelReplacement: () -> Unit,
  private val destination: MutableState<Destination>,
  private val linkReplaceOpen: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() = dismiss(cancelReplacement, destination, linkReplaceOpen)
}
