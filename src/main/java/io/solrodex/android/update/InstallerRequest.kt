/*
 * Bundles an Intent with a numeric id and an InstallerRequestKind.
 */
package io.solrodex.android.update

import android.content.Intent

data class InstallerRequest(
    val id: Long,
    val kind: InstallerRequestKind,
    val intent: Intent,
)
