/*
 * Validates a server-supplied "vless-failover" JSON document and keeps it as a snapshot of state,
 * reason, serialized outbounds, failover block and primary tag. decode parses the text, checks the
 * document level, then branches: a non-available state must carry a reason and nothing else, while
 * "available" requires four VLESS outbounds with Reality TLS and a failover block naming exactly
 * those tags. Any exception raised while checking becomes one ProfileException with a fixed
 * user-facing message. documentJSON writes the snapshot back out, with schemaVersion 1 and JSON
 * null for a missing reason or failover.
 */
package io.solrodex.android.data

import org.json.JSONArray
import org.json.JSONObject

data class VlessProvisioning(
    val state: String,
    val reason: String?,
    val outbounds: String,
    val failover: String?,
    val primary: String?,
) {
    val isAvailable: Boolean
        get() = state == "available"

    /**
     * Only state and reason appear here; outbounds, failover and primary are left out of the text.
     */
    override fun toString(): String = "VlessProvisioning(state=$state, reason=$reason)"

    /**
     * Serializes the snapshot back into the versioned "vless-failover" document.
     */
    internal fun documentJSON(): String =
        JSONObject().put("schemaVersion", 1).put("kind", "vless-failover").put("state", state)
            .put("reason", reason ?: JSONObject.NULL).put("outbounds", JSONArray(outbounds))
            .put("failover", failover?.let(::JSONObject) ?: JSONObject.NULL).toString()

    companion object {
        // The failover selector must equal this value, and no outbound tag may reuse it or DIRECT.
        private const val SELECTOR = "vk-wg"
        private const val DIRECT = "direct"
        // 8 * 1024 * 1024 = 8,388,608, passed to StrictJson as the size limit.
        private const val MAX_BYTES = 8 * 1024 * 1024
        private val allowedDocument = setOf("schemaVersion", "kind", "state", "outbounds")
        private val allowedFailover = setOf(
            "selector", "primary", "backups", "intervalMilliseconds",
            "timeoutMilliseconds", "failureThreshold", "recoveryThreshold",
        )
        private val uuid = Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""")
        // 43 characters of the base64url alphabet without padding, which encode 32 bytes.
        private val publicKey = Regex("""[A-Za-z0-9_-]{43}""")
        // Zero to eight hex pairs, so an empty id or any even length up to 16 hex digits passes.
        private val shortId = Regex("""(?:[0-9a-fA-F]{2}){0,8}""")
        private val fingerprints = setOf(
            "chrome", "firefox", "edge", "safari", "ios", "android",
            "random", "randomized", "360", "qq",
        )

        fun decode(text: String): VlessProvisioning {
            return try {
                val document = StrictJson.objectValue(text, MAX_BYTES)
                ContractJson.fields(document, allowedDocument, setOf("reason", "failover"))
                if (ContractJson.integer(document, "schemaVersion") != 1L || document.opt("kind") != "vless-failover") ContractJson.fail()
                val state = ContractJson.text(document, "state")
                val reason = ContractJson.optional(document, "reason", true)
                val outbounds = ContractJson.array(document, "outbounds")
                if (state !in setOf("available", "restricted", "unavailable")) ContractJson.fail()
                // Restricted or unavailable needs reason "not_allowed" or "traffic_limited", no
                // outbounds and a missing or null failover; the snapshot then stores "[]" and
                // nulls.
                if (state != "available") {
                    if (reason !in setOf("not_allowed", "traffic_limited") || outbounds.isNotEmpty() ||
                        document.has("failover") && !document.isNull("failover")
                    ) {
                        ContractJson.fail()
                    }
                    return VlessProvisioning(state, reason, "[]", null, null)
                }
                // An available document has no reason and exactly four outbounds.
                if (reason != null || outbounds.size != 4) ContractJson.fail()
                val tags = mutableSetOf<String>()
                for (entry in outbounds) {
                    ContractJson.fields(entry, setOf("type", "tag", "server", "server_port", "uuid", "tls"), setOf("flow"))
                    if (entry.opt("type") != "vless") ContractJson.fail()
                    val tag = ContractJson.text(entry, "tag", maxLength = 64)
                    // tags.add returns false on a repeated tag, so duplicates are rejected here.
                    if (!Regex("""[A-Za-z0-9_.-]{1,64}""").matches(tag) ||
                        tag in setOf(DIRECT, SELECTOR) || !tags.add(tag)
                    ) {
                        ContractJson.fail()
                    }
                    val server = ContractJson.text(entry, "server")
                    // Characters that could split a host from a path, query, fragment or user part
                    // are refused, as are spaces and control characters.
                    if (server.any { it.isWhitespace() || Character.isSpaceChar(it) ||
                            Character.isISOControl(it) || it in "/\\?#@" }
                    ) {
                        ContractJson.fail()
                    }
                    // The 65535 bound plus this check keep the port within 1 to 65535.
                    if (ContractJson.integer(entry, "server_port", 65535) < 1) ContractJson.fail()
                    if (!uuid.matches(ContractJson.text(entry, "uuid"))) ContractJson.fail()
                    val flow = ContractJson.optional(entry, "flow", minLength = 0)
                    // A present flow may be empty or "xtls-rprx-vision" only.
                    if (flow != null && flow !in setOf("", "xtls-rprx-vision")) ContractJson.fail()
                    val tls = entry.opt("tls") as? JSONObject ?: ContractJson.fail()
                    ContractJson.fields(tls, setOf("enabled", "server_name", "utls", "reality"), setOf("alpn"))
                    if (tls.opt("enabled") != true) ContractJson.fail()
                    ContractJson.text(tls, "server_name")
                    val utls = tls.opt("utls") as? JSONObject ?: ContractJson.fail()
                    ContractJson.fields(utls, setOf("enabled", "fingerprint"))
                    if (utls.opt("enabled") != true || utls.opt("fingerprint") !in fingerprints) ContractJson.fail()
                    val reality = tls.opt("reality") as? JSONObject ?: ContractJson.fail()
                    ContractJson.fields(reality, setOf("enabled", "public_key", "short_id"))
                    if (reality.opt("enabled") != true ||
                        !publicKey.matches(ContractJson.text(reality, "public_key")) ||
                        !shortId.matches(ContractJson.text(reality, "short_id", minLength = 0))
                    ) {
                        ContractJson.fail()
                    }
                    // alpn is optional, but if present must be an array of non-empty strings.
                    if (tls.has("alpn")) {
                        val values = tls.opt("alpn") as? JSONArray ?: ContractJson.fail()
                        for (index in 0 until values.length()) {
                            val value = values.opt(index) as? String ?: ContractJson.fail()
                            if (value.isEmpty()) ContractJson.fail()
                        }
                    }
                }
                val failover = document.opt("failover") as? JSONObject ?: ContractJson.fail()
                ContractJson.fields(failover, allowedFailover)
                if (failover.opt("selector") != SELECTOR) ContractJson.fail()
                val primary = ContractJson.text(failover, "primary")
                val backupArray = failover.opt("backups") as? JSONArray ?: ContractJson.fail()
                if (backupArray.length() != 3) ContractJson.fail()
                val backups = (0 until backupArray.length()).map { backupArray.opt(it) as? String ?: ContractJson.fail() }
                // The primary and three backups must name the four outbound tags once each: with
                // tags {a,b,c,d}, primary a and backups b,c,d pass, while backups b,c,c give
                // {a,b,c} and fail.
                if ((listOf(primary) + backups).toSet() != tags || (listOf(primary) + backups).toSet().size != 4) {
                    ContractJson.fail()
                }
                // Timing is fixed rather than configurable: a 10,000 ms interval, 5,000 ms
                // timeout, 2 failures to switch and 3 successes to recover.
                mapOf(
                    "intervalMilliseconds" to 10_000L,
                    "timeoutMilliseconds" to 5_000L,
                    "failureThreshold" to 2L,
                    "recoveryThreshold" to 3L,
                ).forEach { (name, expected) -> if (ContractJson.integer(failover, name) != expected) ContractJson.fail() }
                // Outbounds are stored as the document's own array re-serialized, and primary is
                // also kept inside the failover text.
                VlessProvisioning(state, null, document.getJSONArray("outbounds").toString(), failover.toString(), primary)
            } catch (e: Exception) {
                throw ProfileException(
                    "Сервер вернул некорректную конфигурацию резервирования VLESS. " +
                        "Предыдущий снимок сохранён."
                )
            }
        }
    }
}
