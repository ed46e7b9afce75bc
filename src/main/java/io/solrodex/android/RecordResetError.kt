/*
 * Records a reset error for the given epoch, does nothing when the epoch is null, and swallows any
 * exception from the archive.
 */
package io.solrodex.android

import io.solrodex.android.vpn.AppDiagnosticError
import io.solrodex.android.vpn.DiagnosticArchive

internal suspend fun recordResetError(
    epoch: Long?,
    archive: DiagnosticArchive,
) {
    epoch?.let {
        runCatching {
            archive.recordApplicationError(it, AppDiagnosticError.RESET)
        }
    }
}
