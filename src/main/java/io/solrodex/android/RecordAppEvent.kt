/*
 * Records an app diagnostic event with its epoch and discards any exception the archive throws.
 */
package io.solrodex.android

import io.solrodex.android.vpn.AppDiagnosticEvent
import io.solrodex.android.vpn.DiagnosticArchive

internal suspend fun recordAppEvent(
    archive: DiagnosticArchive,
    epoch: Long,
    event: AppDiagnosticEvent,
) {
    runCatching { archive.recordAppEvent(epoch, event) }
}
