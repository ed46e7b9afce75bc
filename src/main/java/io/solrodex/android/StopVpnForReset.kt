/*
 * Starts a reset on the IO dispatcher and stores the result of beginReset in the shared Ref that
 * ResetAppState later reads. It then stops the VPN and returns stopAndAwait's result.
 */
package io.solrodex.android

import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StopVpnForReset internal constructor(
    private val epoch: Ref.ObjectRef<Long?>,
    private val activity: MainActivity,
    private val archive: DiagnosticArchive
) {
    suspend operator fun invoke(): Boolean {
        epoch.element = withContext(Dispatchers.IO) { beginReset(archive) }
        return VpnController.stopAndAwait(activity)
    }
}
