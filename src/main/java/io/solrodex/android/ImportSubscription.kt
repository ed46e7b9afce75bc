/*
 * Imports a subscription from a source string with surrounding whitespace trimmed, either
 * replacing the current subscription or refreshing it.
 */
package io.solrodex.android

import io.solrodex.android.data.ImportResult
import io.solrodex.android.data.SubscriptionRepository
import io.solrodex.android.vpn.VpnController

internal suspend fun importSubscription(
    replace: Boolean,
    repository: SubscriptionRepository,
    source: String,
    automatic: Boolean,
): ImportResult? = if (replace) {
    // Replacement is given a check for whether the VPN is idle, while refresh gets the automatic
    // flag instead.
    repository.replace(source.trim()) { VpnController.isIdle() }
} else {
    repository.refresh(source.trim(), automatic)
}
