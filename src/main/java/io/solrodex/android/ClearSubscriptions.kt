/*
 * Empties the subscription repository through a suspend invoke call, running the clear on the IO
 * dispatcher rather than on the caller's thread.
 */
package io.solrodex.android

import io.solrodex.android.data.SubscriptionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearSubscriptions internal constructor(
    private val repository: SubscriptionRepository
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { repository.clear() }
    }
}
