/*
 * Has the transport create the download file in a fixed cache subdirectory, given the current
 * verified file.
 */
package io.solrodex.android.update

import java.io.File


internal class PrivateFileCreate(private val updater: AppUpdater) : suspend () -> File {
    override suspend fun invoke(): File {
        val privateDirectory = File(updater.app.cacheDir, "vipin-updates")
        return updater.transport.createDownloadFile(privateDirectory, updater.verifiedFile)
    }
}
