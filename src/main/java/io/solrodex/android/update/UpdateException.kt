/*
 * Exception that carries only a message, used for update failures here.
 */
package io.solrodex.android.update

class UpdateException(message: String) : Exception(message)
