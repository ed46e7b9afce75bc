package io.solrodex.android

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadSnapshot internal constructor(
    private val store: ProfileStore
) {
    /**
     * Suspends the caller while the store loads on the IO dispatcher.
     */
    suspend operator fun invoke(): Snapshot =
        withContext(Dispatchers.IO) { store.load() }
}
