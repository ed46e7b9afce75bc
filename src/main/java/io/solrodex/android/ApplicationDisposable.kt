/*
 * Serves as a Compose disposable-effect result that, on dispose, removes the lifecycle observer
 * from the activity, clears its permission notice and cancels the repository update.
 */
package io.solrodex.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import io.solrodex.android.data.SubscriptionRepository

internal class ApplicationDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val repository: SubscriptionRepository,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        activity.permissionNotice = null
        repository.cancelUpdate()
    }
}
