package io.solrodex.android

import androidx.compose.runtime.MutableState
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionRepository
import io.solrodex.android.ui.Notice
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResetApplication(
    private val archive: DiagnosticArchive,
    private val activity: MainActivity,
    private val repository: SubscriptionRepository,
    private val store: ProfileStore,
    private val draftState: MutableState<String?>,
    private val snapshotState: MutableState<Snapshot>,
    private val noticeState: MutableState<Notice?>,
    private val busyState: MutableState<Boolean>,
    private val replacingState: MutableState<Boolean>,
    private val resettingState: MutableState<Boolean>,
    private val showNotice: (MutableState<Notice?>, String) -> Unit
) {
    // Set by the stop step when it begins the archive's reset; the cleanup step resets the
    // archive under that same epoch.
    private val resetEpoch = Ref.ObjectRef<Long?>()

    private suspend fun stopVpn(previousAppEpoch: Long?, activity: MainActivity, archive: DiagnosticArchive): Boolean =
        StopVpnForReset(resetEpoch, activity, archive)()

    private suspend fun clearRepository(repository: SubscriptionRepository) = ClearSubscriptions(repository)()

    private suspend fun resetAppState(archive: DiagnosticArchive, previousAppEpoch: Long?, activity: MainActivity) =
        ResetAppState(archive, resetEpoch, activity)()

    // Recorded under the epoch that the stop step began, or the previous one when it began none.
    private suspend fun recordResetFailure(previousAppEpoch: Long?, archive: DiagnosticArchive) =
        recordResetError(resetEpoch.element ?: previousAppEpoch, archive)

    suspend fun run() {
        // Read before anything is reset, so the failure record has an epoch even when the stop
        // step began no reset. A failed read becomes null rather than aborting the reset.
        val previousAppEpoch = runCatching { archive.currentAppEpoch() }.getOrNull()
        try {
            val outcome = runResetOperations(
                stop = { stopVpn(previousAppEpoch, activity, archive) },
                clear = { clearRepository(repository) },
                cleanup = { resetAppState(archive, previousAppEpoch, activity) },
                load = { loadSnapshot(store) }
            )
            // Once clearing has started, stored data may be partly gone, so the draft and snapshot
            // are replaced. If stopping failed, nothing was cleared and the UI state stays as it
            // was.
            if (outcome.clearAttempted) {
                draftState.value = null
                snapshotState.value = outcome.snapshot ?: Snapshot()
            }
            if (outcome.success) {
                showNotice(noticeState, "Данные приложения сброшены.")
            } else {
                // Runs on the IO dispatcher and only after a failed reset.
                withContext(Dispatchers.IO) { recordResetFailure(previousAppEpoch, archive) }
                showNotice(
                    noticeState,
                    "Не удалось завершить сброс. Повторите попытку после остановки VPN."
                )
            }
        } finally {
            // Runs on success, failure, exception or cancellation, so the reset flag and busy
            // flags are always released.
            VpnController.endApplicationReset()
            busyState.value = false
            replacingState.value = false
            resettingState.value = false
        }
    }
}
