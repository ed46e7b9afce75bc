/*
 * Runs at startup to fill the shared Compose states from the profile store. It reads on the IO
 * dispatcher and keeps retrying until no application reset overlaps the read. It then publishes
 * the snapshot or a notice and clears loading. Only after that does it start an automatic refresh
 * with the same states. The overlap check uses VpnController's isApplicationReset flag and its
 * applicationResetGeneration value.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionRepository
import io.solrodex.android.ui.Notice
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loads the stored snapshot, reports warnings or a read failure, ends loading, then refreshes
 * automatically if a source exists.
 */
internal suspend fun loadInitialSnapshot(
    store: ProfileStore,
    snapshotState: MutableState<Snapshot>,
    noticeState: MutableState<Notice?>,
    loadingState: MutableState<Boolean>,
    activity: MainActivity,
    scope: CoroutineScope,
    resettingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    operationGenerationState: MutableLongState,
    archive: DiagnosticArchive,
    replacingState: MutableState<Boolean>,
    repository: SubscriptionRepository,
    onboardingVersionState: MutableLongState,
    operationState: MutableState<Job?>,
) {
    try {
        val snapshot = run {
            while (true) {
                // Waits in 50 ms steps while a reset is running, so the store is not read in the
                // middle of one.
                while (VpnController.isApplicationReset) {
                    delay(50)
                }
                // Taking the generation before the load lets the check below catch a reset that
                // started and finished during the read. For example, 3 before and 4 after discards
                // the candidate and loads again.
                val generation = VpnController.applicationResetGeneration
                val candidate = withContext(Dispatchers.IO) { store.load() }
                if (generation == VpnController.applicationResetGeneration &&
                    !VpnController.isApplicationReset
                ) return@run candidate
            }
            @Suppress("UNREACHABLE_CODE") throw IllegalStateException()
        }
        snapshotState.value = snapshot
        if (snapshot.warnings.isNotEmpty()) noticeState.showNotice(snapshot.warnings.joinToString(separator = "\n"))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        noticeState.showNotice(
            "Не удалось прочитать защищённые настройки. Добавьте подписку повторно.",
        )
    }
    // Loading ends after both success and failure. After a failure, the refresh depends on
    // whatever snapshot the state already held.
    loadingState.value = false
    if (snapshotState.value.source != null) {
        activity.refresh(
            scope = scope,
            snapshotState = snapshotState,
            resettingState = resettingState,
            busyState = busyState,
            operationGenerationState = operationGenerationState,
            archive = archive,
            replacingState = replacingState,
            repository = repository,
            store = store,
            onboardingVersionState = onboardingVersionState,
            noticeState = noticeState,
            operationState = operationState,
            automatic = true,
        )
    }
}
