/*
 * Supplies the current refresh time that beginRefresh stores per source.
 */
package io.solrodex.android.data

fun interface SubscriptionRefreshClock {
    fun now(): SubscriptionRefreshAttempt
}
