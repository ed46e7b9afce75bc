/*
 * Runs once at process start. It queues recovery of any interrupted diagnostic session and an
 * app-start event on the IO dispatcher, then builds the AppUpdater and marks the app as in the
 * foreground. All of this work shares one scope.
 */
package io.solrodex.android

import android.app.Application
import io.solrodex.android.update.AppUpdater
import io.solrodex.android.vpn.AppDiagnosticEvent
import io.solrodex.android.vpn.DiagnosticArchive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VipinApplication : Application() {
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the other work in this
     * scope.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var updater: AppUpdater
        private set

    override fun onCreate() {
        super.onCreate()
        val archive = DiagnosticArchive(this)
        // The epoch is read before the launch. If that read fails, only the start event is
        // skipped, and recovery still runs.
        val recordedEpoch = runCatching { archive.currentAppEpoch() }.getOrNull()
        updateScope.launch(Dispatchers.IO) {
            runCatching {
                archive.recoverInterruptedSession()
                if (recordedEpoch != null) archive.recordAppEvent(recordedEpoch, AppDiagnosticEvent.APP_STARTED)
            }
        }
        updater = AppUpdater(this, updateScope)
        updater.setForeground(true)
    }
}
