/*
 * Logs a subscription error in the diagnostic archive for a non-null epoch; a null epoch is
 * skipped and archive exceptions are discarded.
 */
package io.solrodex.android

import io.solrodex.android.vpn.AppDiagnosticError
import io.solrodex.android.vpn.DiagnosticArchive

internal suspend fun recordSubscriptionError(
    epoch: Long?,
    archive: DiagnosticArchive,
) {
    epoch?.let {
        runCatching {
            archive.recordApplicationError(it, AppDiagnosticError.SUBSCRIPTION)
        }
    }
}
