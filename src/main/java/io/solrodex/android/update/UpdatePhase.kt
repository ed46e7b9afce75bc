/*
 * Enumerates stages of the update flow, from checking through download and verification.
 */
package io.solrodex.android.update

enum class UpdatePhase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, VERIFYING, NEEDS_STORAGE_PERMISSION, READY, ERROR, UP_TO_DATE }
