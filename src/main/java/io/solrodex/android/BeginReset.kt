/*
 * Asks the diagnostic archive to begin an app reset and passes back its Long result.
 */
package io.solrodex.android

import io.solrodex.android.vpn.DiagnosticArchive

internal suspend fun beginReset(archive: DiagnosticArchive): Long =
    archive.beginAppReset()
