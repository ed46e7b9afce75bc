/*
 * Holds an APK's identity: package name, version and signer set.
 */
package io.solrodex.android.update

data class ApkMetadata(
    val packageName: String,
    val versionCode: Long,
    val versionName: String?,
    val signers: Set<String>,
)
