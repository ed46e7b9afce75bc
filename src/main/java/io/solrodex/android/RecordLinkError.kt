/*
 * Records a link error with the given epoch in the diagnostic archive, dropping any failure so the
 * caller carries on.
 */
package io.solrodex.android

import io.solrodex.android.vpn.AppDiagnosticError
import io.solrodex.android.vpn.DiagnosticArchive

internal suspend fun recordLinkError(
    archive: DiagnosticArchive,
    epoch: Long,
) {
    // runCatching drops any archive failure, so recording never throws here.
    runCatching {
        archive.recordApplicationError(epoch, AppDiagnosticError.LINK)
    }
}
