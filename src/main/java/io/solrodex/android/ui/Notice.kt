/*
 * Holds a message to show, paired with an id that identifies it.
 */
package io.solrodex.android.ui

data class Notice(val id: Long, val text: String)
