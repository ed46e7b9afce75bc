/*
 * Immutable display model pairing a quota title and text with the remaining fraction.
 */
package io.solrodex.android.ui

data class QuotaPresentation(val title: String, val text: String, val fraction: Float)
