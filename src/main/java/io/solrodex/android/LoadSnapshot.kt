/*
 * Loads the profile snapshot from the store, either on the caller's context or, through the
 * invokable class, on the IO dispatcher.
 */
package io.solrodex.android

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSnapshot(store: ProfileStore): Snapshot = store.load()

class LoadSnapshot internal constructor(
    private val store: ProfileStore
) {
    suspend operator fun invoke(): Snapshot =
        withContext(Dispatchers.IO) { store.load() }
}
