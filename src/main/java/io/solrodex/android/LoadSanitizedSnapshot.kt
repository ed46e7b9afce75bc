package io.solrodex.android

import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot

// Falls back to a sanitized copy of the previous snapshot when loading fails.
internal suspend fun loadSanitizedSnapshot(
    store: ProfileStore,
    previous: Snapshot,
): Snapshot = runCatching { store.load() }.getOrElse {
    // Any Throwable from load, not just I/O errors, triggers this fallback.
    store.sanitizeSnapshot(previous)
}
