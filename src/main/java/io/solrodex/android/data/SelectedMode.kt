/*
 * Modes that a snapshot can select; DIRECT never counts as available.
 */
package io.solrodex.android.data

enum class SelectedMode { VLESS, TURN, DIRECT }
