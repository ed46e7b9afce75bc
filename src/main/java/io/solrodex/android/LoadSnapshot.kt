package io.solrodex.android

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot

/**
 * Exceptions from store.load() reach the caller uncaught, with no fallback.
 */
private suspend fun loadSnapshot(store: ProfileStore): Snapshot = store.load()
