package io.solrodex.android.data

/**
 * Supplies the current time as a refresh attempt record.
 */
interface SubscriptionRefreshClock {
    fun now(): SubscriptionRefreshAttempt
}
