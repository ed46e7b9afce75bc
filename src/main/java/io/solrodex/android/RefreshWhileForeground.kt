/*
 * Drives periodic automatic refreshes while the foreground flag stays set, passing its shared
 * Compose states through to MainActivity.refresh each time. The flag is only polled between waits,
 * so a change is seen at the next check rather than at once.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionRepository
import io.solrodex.android.ui.Notice
import io.solrodex.android.vpn.DiagnosticArchive

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Refreshes automatically every 60 seconds while foregroundState stays true, returning once a
 * check finds it false.
 */
internal suspend fun refreshWhileForeground(
    foregroundState: MutableState<Boolean>,
    activity: MainActivity,
    scope: CoroutineScope,
    snapshotState: MutableState<Snapshot>,
    resettingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    operationGenerationState: MutableLongState,
    archive: DiagnosticArchive,
    replacingState: MutableState<Boolean>,
    repository: SubscriptionRepository,
    store: ProfileStore,
    onboardingVersionState: MutableLongState,
    noticeState: MutableState<Notice?>,
    operationState: MutableState<Job?>,
) {
    // Returns without waiting or refreshing when already in the background. Otherwise the first
    // refresh comes a full minute later, not immediately.
    if (!foregroundState.value) return
    delay(60_000)
    while (true) {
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
        // The flag is checked only after each refresh, so clearing it during a wait still lets
        // that one refresh run.
        if (!foregroundState.value) return
        delay(60_000)
    }
}
