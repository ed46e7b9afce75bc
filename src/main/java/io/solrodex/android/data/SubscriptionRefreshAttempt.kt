/*
 * Holds a refresh time as wall and elapsed milliseconds plus a boot identifier.
 */
package io.solrodex.android.data

data class SubscriptionRefreshAttempt(
    val wallMillis: Long,
    val elapsedMillis: Long,
    val bootId: String,
)
