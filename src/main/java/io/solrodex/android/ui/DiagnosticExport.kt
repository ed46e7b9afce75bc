/*
 * Builds a diagnostic log file and hands it off, either as a shareable content URI or by copying
 * it into a document the user picked. prepare produces the file that shareIntent and save take.
 */
package io.solrodex.android.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import io.solrodex.android.vpn.DiagnosticArchive
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class DiagnosticExport(
    private val context: Context,
    private val archive: DiagnosticArchive = DiagnosticArchive(context),
) {
    fun prepare(): File {
        archive.recoverInterruptedSession()
        return archive.export()
    }

    fun shareIntent(file: File): Intent {
        // The authority must match a FileProvider declared for this package with the
        // ".diagnostics" suffix, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.diagnostics",
            file,
        )
        // The read grant applies to the URI in clipData as well, so the receiving app can open the
        // stream.
        return Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .also { intent -> intent.clipData = ClipData.newRawUri("Логи Vipin", uri) }
    }

    fun save(file: File, destination: Uri) {
        FileInputStream(file).use { source ->
            val output = context.contentResolver.openOutputStream(destination, "w")
                ?: throw IOException("Document provider did not open the destination")
            output.use { target -> source.copyTo(target) }
        }
    }
}
