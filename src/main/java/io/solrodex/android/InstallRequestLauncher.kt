/*
 * Acts as a callback that passes one installer request to the activity's permission or installer
 * launcher, chosen by its kind. It then marks the request consumed, or reports the launch failure
 * back to the updater.
 */
package io.solrodex.android

import io.solrodex.android.update.AppUpdater
import io.solrodex.android.update.InstallerRequest
import io.solrodex.android.update.InstallerRequestKind

/** Launches an installer intent only while its exact request remains current. */
internal class InstallRequestLauncher(
    private val updater: AppUpdater,
    private val request: InstallerRequest,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // When no request is current, or the current one has a different id, nothing is launched.
        if (updater.installRequests.value?.id != request.id) return
        try {
            when (request.kind) {
                InstallerRequestKind.PERMISSION ->
                    activity.updateInstallPermission.launch(request.intent)
                InstallerRequestKind.INSTALLER ->
                    activity.updateInstaller.launch(request.intent)
            }
            // The request is consumed only after launch returns without throwing, so a failed
            // launch is never marked consumed.
            updater.consumeInstallRequest(request.id)
        } catch (error: Exception) {
            updater.installLaunchFailed(request, error)
        }
    }
}
