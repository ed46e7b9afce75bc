package io.solrodex.android.data

/**
 * Exception that carries the message text for profile and subscription errors.
 */
class ProfileException(message: String) : Exception(message)
