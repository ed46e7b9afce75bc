/*
 * Holds a device's access verdict for a subscription. decode checks a JSONObject against a fixed
 * field set and schema version 1 using ContractJson helpers, and requires the hwid to match the
 * expected one. denied and message are both derived from state.
 */
package io.solrodex.android.data

import org.json.JSONObject

data class SubscriptionDeviceAccess(
    val hwid: String,
    val state: String,
    val revision: Long,
) {
    /**
     * Only "allowed" grants access, and every other state counts as denied.
     */
    val denied: Boolean
        get() = state != "allowed"

    val message: String
        get() = when (state) {
            "device_revoked" -> "Доступ для этого устройства отозван"
            "device_limit_reached" -> "Лимит устройств исчерпан"
            "not_allowed" -> "Обход БС не подключён"
            else -> "Обход белых списков недоступен для этого устройства"
        }

    /**
     * hwid is left out of the string form.
     */
    override fun toString(): String = "SubscriptionDeviceAccess(state=$state, revision=$revision)"

    companion object {
        fun decode(node: JSONObject, expectedHwid: String): SubscriptionDeviceAccess {
            // The size limit of 16 * 1024 bytes applies to the serialized node.
            if (node.toString().toByteArray().size > 16 * 1024) ContractJson.fail()
            ContractJson.fields(node, setOf("schemaVersion", "hwid", "state", "revision"))
            if (ContractJson.integer(node, "schemaVersion") != 1L) ContractJson.fail()
            val hwid = ContractJson.text(node, "hwid", maxLength = 256)
            val state = ContractJson.text(node, "state")
            // A verdict issued for another hwid, or an unknown state, is refused.
            if (hwid != expectedHwid || state !in setOf("allowed", "device_revoked", "device_limit_reached", "not_allowed")) {
                ContractJson.fail()
            }
            return SubscriptionDeviceAccess(
                hwid = hwid,
                state = state,
                revision = ContractJson.integer(node, "revision", Long.MAX_VALUE),
            )
        }
    }
}
