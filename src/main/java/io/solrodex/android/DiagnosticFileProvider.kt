/*
 * Shares app files through content URIs, using FileProvider's inherited behavior unchanged.
 */
package io.solrodex.android

import androidx.core.content.FileProvider

class DiagnosticFileProvider : FileProvider()
