/*
 * Holds one admission awaiting the VPN permission answer and hands it out at most once. restore
 * rebuilds it only when the saved fields are present and its app reset epoch matches the current
 * one.
 */
package io.solrodex.android

import io.solrodex.android.vpn.ConnectionAdmission

class PendingVpnPermission(val admission: ConnectionAdmission) {
    private var consumed = false

    fun consume(approved: Boolean): ConnectionAdmission? {
        // A second answer returns null, even when approved.
        if (consumed) return null
        consumed = true
        return admission.takeIf { approved }
    }

    companion object {
        fun restore(
            admission: ConnectionAdmission,
            sameProcess: Boolean,
            currentGeneration: Long,
            currentAppEpoch: Long?,
        ): PendingVpnPermission? {
            val valid = admission.takeIf {
                it.source != null && it.mode != null && it.appResetEpoch != null &&
                    it.appResetEpoch == currentAppEpoch && it.resetGeneration >= 0
            } ?: return null
            // After a process restart the admission takes the current generation instead of its
            // saved one.
            return PendingVpnPermission(
                if (sameProcess) valid
                else valid.copy(resetGeneration = currentGeneration)
            )
        }
    }
}
