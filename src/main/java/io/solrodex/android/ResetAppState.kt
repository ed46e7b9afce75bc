/*
 * Wipes local state on the IO dispatcher: it resets the diagnostic archive, deletes the core
 * directories, resets native setup and clears the UI preferences. Each step is wrapped in check,
 * so the first failure throws IllegalStateException and skips the rest.
 */
package io.solrodex.android

import android.content.Context
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResetAppState internal constructor(
    private val archive: DiagnosticArchive,
    private val epoch: Ref.ObjectRef<Long?>,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // Needs the epoch that StopVpnForReset stored, so calling this before that one throws.
            archive.reset(checkNotNull(epoch.element))
            check(File(activity.filesDir, "core").deleteRecursively())
            check(File(activity.cacheDir, "core").deleteRecursively())
            check(VpnController.resetNativeSetup())
            check(
                activity
                    .getSharedPreferences("vipin-ui", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit()
            )
        }
    }
}
