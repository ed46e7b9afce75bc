/*
 * Storage contract for the profile snapshot. Its default members route device-access checks
 * through a SubscriptionDevicePolicy built from this storage. Implementations supply load, save,
 * mutate and clear, and recordDeviceAccess combines them under the shared lock.
 */
package io.solrodex.android.data

interface ProfileStorage {
    val deviceId: String
    val subscriptionPolicy: SubscriptionDevicePolicy
        get() = SubscriptionDevicePolicy.forStorage(this)
    val subscriptionHwid: String get() = subscriptionPolicy.hwid

    fun deviceAccess(source: String): SubscriptionDeviceAccess? = subscriptionPolicy.decision(source)

    fun isTurnAccessDenied(source: String): Boolean = subscriptionPolicy.denial(source) != null

    /**
     * The lock is one shared object, so access updates are serialized across all storage
     * instances.
     */
    fun <R> withDeviceAccessLock(block: () -> R): R = synchronized(SubscriptionDevicePolicy.LOCK, block)

    fun sanitizeSnapshot(snapshot: Snapshot): Snapshot = subscriptionPolicy.sanitize(snapshot)

    /**
     * Records the decision and, if the source is now denied, sanitizes the
     * stored snapshot when it belongs to that source.
     */
    fun recordDeviceAccess(source: String, decision: SubscriptionDeviceAccess): SubscriptionDeviceAccess = withDeviceAccessLock {
        var result: SubscriptionDeviceAccess? = null
        var failure: Exception? = null
        try {
            result = subscriptionPolicy.record(source, decision)
        } catch (error: Exception) {
            // Falls back to the current decision; the error is rethrown after cleanup.
            result = subscriptionPolicy.decision(source); failure = error
        }
        if (isTurnAccessDenied(source)) try {
            // Sources are compared after trimming. Any failure to sanitize becomes a blocking
            // ProfileException, which replaces any error from record.
            if (load().source?.trim() == source.trim()) mutate { sanitizeSnapshot(it) }
        } catch (error: Exception) {
            throw ProfileException("Не удалось удалить запрещённую конфигурацию. Обход БС заблокирован.")
        }
        // The original record error takes precedence over the fallback result, but only after the
        // cleanup has run.
        failure?.let { throw it }
        result ?: throw ProfileException("Не удалось сохранить решение о доступе.")
    }

    fun load(): Snapshot
    fun save(snapshot: Snapshot)

    fun mutate(
        recoverCorruptSnapshot: Boolean = false,
        transform: (Snapshot) -> Snapshot,
    ): Snapshot

    fun clear()
}
