/*
 * Empty FileProvider subclass that inherits all of its behavior unchanged.
 */
package io.solrodex.android

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
