/*
 * Wraps a call to cancelReplace as a no-argument function object, so the repository and the four
 * shared Compose states are captured once and passed on each invoke.
 */
package io.solrodex.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import io.solrodex.android.data.SubscriptionRepository

import kotlinx.coroutines.Job

internal class CancelReplaceAction(
    private val repository: SubscriptionRepository,
    private val replacing: MutableState<Boolean>,
    private val operationGeneration: MutableLongState,
    private val operation: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cancelReplace(repository, replacing, operationGeneration, operation, busy)
    }
}
