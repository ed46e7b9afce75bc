/*
 * Stores per-source device access decisions and refresh attempt times, keyed by the SHA-256 of the
 * trimmed source, as one JSON document read and written through the constructor callbacks. Every
 * public method takes the shared LOCK and calls load() first. load() either derives a hardware
 * identity from installationId and writes a fresh document, or parses and validates the stored
 * one. record() accepts decisions by revision and remembers the latest denial until commit()
 * confirms a matching grant, and sanitize() uses that denial to restrict an option in a UI
 * snapshot. Changes rewrite the whole document through persist().
 */
package io.solrodex.android.data

import java.security.MessageDigest
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionDevicePolicy(
    private val installationId: () -> String,
    private val read: () -> String? = { null },
    private val write: (String) -> Unit = {},
) {
    // Set only after load() succeeds, so a load that throws is retried on the next call.
    private var loaded = false
    private var identity = ""
    // Insertion-ordered, so persist() writes sources in the order they were first recorded.
    private val entries = linkedMapOf<String, Entry>()
    private val attempts = linkedMapOf<String, SubscriptionRefreshAttempt>()
    // Holds a key only while commit() runs save(), and is cleared in its finally block.
    private var grantingSource: String? = null

    // Reading this on an instance with no stored text derives and persists a new identity.
    val hwid: String
        get() = synchronized(LOCK) {
            load()
            identity
        }

    fun decision(source: String): SubscriptionDeviceAccess? = synchronized(LOCK) {
        load()
        entries[key(source)]?.decision
    }

    fun denial(source: String): SubscriptionDeviceAccess? = synchronized(LOCK) {
        load()
        // A source that is currently being granted inside commit() reports no denial.
        if (grantingSource == key(source)) {
            null
        } else {
            entries[key(source)]?.denial
        }
    }

    // A decision is rejected if its hwid differs from the loaded identity, its revision is
    // negative, or its state is outside the four listed values.
    fun record(source: String, decision: SubscriptionDeviceAccess): SubscriptionDeviceAccess = synchronized(LOCK) {
        load()
        if (
            decision.hwid != identity ||
            decision.revision < 0L ||
            decision.state !in setOf(
                "allowed",
                "device_revoked",
                "device_limit_reached",
                "not_allowed",
            )
        ) {
            ContractJson.fail()
        }
        val key = key(source)
        val previous = entries[key]
        // Older revisions never replace a stored decision.
        if (previous != null && decision.revision < previous.decision.revision) {
            persist()
            return previous.decision
        }
        // An equal revision must carry an identical decision, and a conflicting decision with the
        // same revision is rejected.
        if (previous != null && decision.revision == previous.decision.revision) {
            if (decision != previous.decision) ContractJson.fail()
            persist()
            return previous.decision
        }
        // A non-denied decision keeps the earlier denial. For example, with a stored denial at
        // revision 3, a non-denied decision at revision 4 yields Entry(rev 4, denial rev 3), so
        // denial() still reports revision 3.
        val denial = if (decision.denied) decision else previous?.denial
        entries[key] = Entry(decision, denial)
        persist()
        return decision
    }

    // Returns the snapshot unchanged when it has no source or no stored denial; otherwise
    // restricts the option.
    fun sanitize(snapshot: Snapshot): Snapshot = synchronized(LOCK) {
        val source = snapshot.source ?: return snapshot
        val denial = denial(source) ?: return snapshot
        val document = snapshot.uiDocument?.let { decoded ->
            // Mark option02 of block04 as restricted, both in the raw JSON and in the decoded blocks.
            val current = if (decoded.rawJSON.isEmpty()) {
                decoded
            } else {
                // The raw document is parsed with the UI document's own 1 MiB limit.
                val tree = StrictJson.objectValue(decoded.rawJSON, SubscriptionUIDocument.MAX_BYTES)
                val blocks = tree.getJSONArray("blocks")
                repeat(blocks.length()) { blockIndex ->
                    val block = blocks.getJSONObject(blockIndex)
                    if (block.optString("id") == "block04") {
                        val items = block.getJSONArray("items")
                        repeat(items.length()) { itemIndex ->
                            val item = items.getJSONObject(itemIndex)
                            if (item.optString("id") == "option02") {
                                item.put("state", "restricted").put("stateText", denial.message)
                            }
                        }
                    }
                }
                // Re-decoding the patched tree keeps rawJSON and the decoded fields consistent
                // before the copy below.
                SubscriptionUIDocument.decode(tree.toString())
            }
            // The decoded blocks are patched as well, because accessRestriction is set only here and not
            // in the raw JSON.
            current.copy(
                blocks = current.blocks.map { block ->
                    if (block.id != "block04") {
                        block
                    } else {
                        block.copy(
                            items = block.items.map { item ->
                                if (item.id == "option02") {
                                    item.copy(
                                        state = "restricted",
                                        stateText = denial.message,
                                        accessRestriction = denial.state,
                                    )
                                } else {
                                    item
                                }
                            },
                        )
                    }
                },
            )
        }
        // A null uiDocument stays null, and only the document changes.
        snapshot.copy(uiDocument = document)
    }

    // save() always runs. The grant path applies only when received is non-null, not denied and
    // equal to the stored decision, so record() must have accepted it first. If save() throws, the
    // stored entry is unchanged.
    fun <T> commit(source: String, received: SubscriptionDeviceAccess?, save: () -> T): T = synchronized(LOCK) {
        load()
        val key = key(source)
        val existing = entries[key]
        if (received == null || received.denied || existing?.decision != received) {
            save()
        } else {
            grantingSource = key
            try {
                val value = save()
                // A confirmed grant clears the stored denial; roll back if it cannot be persisted.
                if (existing?.denial != null) {
                    entries[key] = existing.copy(denial = null)
                    try {
                        persist()
                    } catch (error: Exception) {
                        entries[key] = existing
                        throw error
                    }
                }
                value
            } finally {
                grantingSource = null
            }
        }
    }

    // Automatic refreshes are throttled; beginRefresh with automatic = false always proceeds.
    fun beginAutomaticRefresh(source: String, clock: SubscriptionRefreshClock): Boolean =
        beginRefresh(source, clock, automatic = true)

    fun beginRefresh(source: String, clock: SubscriptionRefreshClock, automatic: Boolean): Boolean =
        synchronized(LOCK) {
            load()
            val key = key(source)
            val now = clock.now()
            val current = attempts[key]
            // Only automatic refreshes that have an earlier attempt consult
            // SubscriptionRefreshPolicy.isDue.
            if (automatic && current != null && !SubscriptionRefreshPolicy.isDue(current, now)) {
                false
            } else {
                // The attempt is stored and persisted as the refresh begins, so a later refresh
                // sees this time whatever the outcome.
                attempts[key] = now
                persist()
                true
            }
        }

    // Decisions and denials are left in place; only the refresh history is emptied.
    fun clearRefreshAttempts() = synchronized(LOCK) {
        load()
        attempts.clear()
        persist()
    }

    private fun load() {
        if (loaded) return
        val text = read()
        if (text == null) {
            // With no stored text, the identity is the hex SHA-256 of this prefixed installation
            // id, and persist() writes it with empty decision and attempt lists.
            identity = digest("vipin.hwid.v1:${installationId()}")
            persist()
        } else {
            // A failed earlier load may have left entries behind; each load starts empty.
            entries.clear()
            attempts.clear()
            // The document may be up to MAX_POLICY_BYTES, which is 4 MiB.
            val root = StrictJson.objectValue(text, MAX_POLICY_BYTES)
            ContractJson.fields(root, setOf("schemaVersion", "hwid", "decisions", "attempts"))
            if (ContractJson.integer(root, "schemaVersion") != 1L) ContractJson.fail()
            identity = ContractJson.text(root, "hwid", maxLength = 256)
            // A valid identity is 64 lowercase hex characters, the same shape digest() produces.
            if (!identity.matches(Regex("[0-9a-f]{64}"))) ContractJson.fail()
            ContractJson.array(root, "decisions").forEach { node ->
                ContractJson.fields(node, setOf("source", "decision", "denial"))
                val sourceHash = sourceHash(node)
                // A repeated source hash rejects the whole document.
                if (sourceHash in entries) ContractJson.fail()
                val decision = SubscriptionDeviceAccess.decode(node.opt("decision") as? JSONObject ?: ContractJson.fail(), identity)
                val denial = if (node.isNull("denial")) {
                    null
                } else {
                    SubscriptionDeviceAccess.decode(node.opt("denial") as? JSONObject ?: ContractJson.fail(), identity)
                }
                // These are the invariants record() maintains: a stored denial must be denied and
                // no newer than its decision, and a denied decision must be its own denial.
                if (
                    denial?.denied == false ||
                    denial?.revision?.let { it > decision.revision } == true ||
                    decision.denied && denial != decision
                ) ContractJson.fail()
                entries[sourceHash] = Entry(decision, denial)
            }
            ContractJson.array(root, "attempts").forEach { node ->
                val sourceHash = sourceHash(node)
                if (sourceHash in attempts) ContractJson.fail()
                // wall and elapsed are read as non-negative up to Long.MAX_VALUE, and boot as text
                // of at most 256 characters.
                attempts[sourceHash] = SubscriptionRefreshAttempt(
                    ContractJson.integer(node, "wall", Long.MAX_VALUE),
                    ContractJson.integer(node, "elapsed", Long.MAX_VALUE),
                    ContractJson.text(node, "boot", maxLength = 256),
                )
            }
        }
        loaded = true
    }

    private fun sourceHash(node: JSONObject): String =
        ContractJson.text(node, "source").also { if (!it.matches(Regex("[0-9a-f]{64}"))) ContractJson.fail() }

    // Only these four fields are written, and load() reads them back through
    // SubscriptionDeviceAccess.decode with the stored identity.
    private fun encode(decision: SubscriptionDeviceAccess): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("hwid", decision.hwid)
        .put("state", decision.state)
        .put("revision", decision.revision)

    private fun persist() {
        val text = JSONObject()
            .put("schemaVersion", 1)
            .put("hwid", identity)
            .put(
                "decisions",
                JSONArray().also { decisions ->
                    entries.forEach { (source, entry) ->
                        decisions.put(
                            JSONObject()
                                .put("source", source)
                                .put("decision", encode(entry.decision))
                                .put("denial", entry.denial?.let(::encode) ?: JSONObject.NULL),
                        )
                    }
                },
            )
            .put(
                "attempts",
                JSONArray().also { values ->
                    attempts.forEach { (source, attempt) ->
                        values.put(
                            JSONObject()
                                .put("source", source)
                                .put("wall", attempt.wallMillis)
                                .put("elapsed", attempt.elapsedMillis)
                                .put("boot", attempt.bootId),
                        )
                    }
                },
            )
            .toString()
        // The limit is measured in UTF-8 bytes, and an oversized document is never passed to
        // write.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_POLICY_BYTES) ContractJson.fail()
        write(text)
    }

    // decision is the latest accepted decision, and denial is the last denied decision not yet
    // cleared by commit().
    private data class Entry(
        val decision: SubscriptionDeviceAccess,
        val denial: SubscriptionDeviceAccess?,
    )

    companion object {
        /**
         * 4 shl 20 = 4,194,304 bytes.
         */
        const val MAX_POLICY_BYTES = 4 shl 20
        /**
         * A single lock is shared by every instance and by both registries below.
         */
        val LOCK = Any()
        /**
         * Weak keys let an entry go away once its ProfileStorage is no longer otherwise
         * referenced.
         */
        private val defaults = WeakHashMap<ProfileStorage, SubscriptionDevicePolicy>()
        /**
         * Holds one instance per storageKey, and instances are never removed.
         */
        private val sharedPolicies = linkedMapOf<String, SubscriptionDevicePolicy>()

        internal fun shared(storageKey: String, create: () -> SubscriptionDevicePolicy): SubscriptionDevicePolicy =
            synchronized(LOCK) { sharedPolicies.getOrPut(storageKey, create) }

        internal fun forStorage(storage: ProfileStorage): SubscriptionDevicePolicy = synchronized(LOCK) {
            defaults.getOrPut(storage) {
                val deviceId = storage.deviceId
                // The default read returns null and write does nothing, so this instance keeps its
                // state only in memory.
                SubscriptionDevicePolicy({ deviceId })
            }
        }

        /**
         * Trimming makes " a " and "a" share one entry, and the result is 64 hex characters.
         */
        fun key(source: String): String = digest(source.trim())

        /**
         * Each of the 32 digest bytes becomes two lowercase hex digits.
         */
        private fun digest(text: String): String = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
