/*
 * Holds the Uri of a published APK together with its file name.
 */
package io.solrodex.android.update

import android.net.Uri

data class PublishedApk(
    val uri: Uri,
    val fileName: String,
)
