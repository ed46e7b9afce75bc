/*
 * Converts Snapshot values to and from a JSON document and checks shape and limits in both
 * directions. decode parses text under a size cap and accepts schema 1 or 2, each with its own key
 * set. It maps the fields into a Snapshot and passes that through normalize. encode also
 * normalizes first, always writes schema 2, and rejects output above the cap. normalize is the
 * shared gate: it checks ranges, re-parses nested values and drops a DIRECT selection.
 */
package io.solrodex.android.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SnapshotCodec {
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; the same cap bounds the parsed input and the UTF-8 size
     * of encoded output.
     */
    const val MAX_BYTES = 20 * 1024 * 1024

    fun decode(text: String, deviceId: String): Snapshot {
        val root = StrictJson.objectValue(text, MAX_BYTES)
        val schema = ContractJson.integer(root, "schema", 2).toInt()
        if (schema !in 1..2) ContractJson.fail()
        val base = setOf("schema", "source", "vless", "turn", "updatedAt", "selectedMode")
        val extended = base + setOf(
            "uiURL", "uiToken", "uiDocument", "provisioning", "selectionInitialized",
            "selectedModeTitle", "routingMode", "warnings",
        )
        // The permitted keys depend on schema: the six base keys for 1, and those plus eight more
        // for 2.
        ContractJson.fields(root, if (schema == 1) base else extended)
        // valueOf throws on a name that is not a SelectedMode constant.
        val selected = decodeString(root, "selectedMode")?.let { SelectedMode.valueOf(it) }
        val updatedAt = ContractJson.integer(root, "updatedAt", Long.MAX_VALUE)
        // Schema 1 documents carry only the base fields.
        if (schema == 1) {
            // A stored DIRECT becomes null here and selectionInitialized is forced to true; every
            // schema-2-only field is left to the Snapshot constructor's defaults.
            val legacySelection = selected.takeIf { it != SelectedMode.DIRECT }
            return normalize(
                Snapshot(
                    decodeString(root, "source"),
                    decodeString(root, "vless"),
                    decodeString(root, "turn"),
                    updatedAt,
                    legacySelection,
                    selectionInitialized = true,
                ),
                deviceId,
            )
        }
        // Schema 2 needs selectionInitialized as a real JSON boolean and warnings as an array
        // whose every element is a string; otherwise decoding fails.
        val initialized = root.opt("selectionInitialized") as? Boolean ?: ContractJson.fail()
        val warnings = buildList {
            val array = root.opt("warnings") as? JSONArray ?: ContractJson.fail()
            for (i in 0 until array.length()) add(array.opt(i) as? String ?: ContractJson.fail())
        }
        return normalize(
            Snapshot(
                decodeString(root, "source"),
                decodeString(root, "vless"),
                decodeString(root, "turn"),
                updatedAt,
                selected,
                decodeString(root, "uiURL"),
                decodeString(root, "uiToken"),
                decodeString(root, "uiDocument")?.let(SubscriptionUIDocument::decode),
                decodeString(root, "provisioning")?.let(VlessProvisioning::decode),
                initialized,
                decodeString(root, "selectedModeTitle"),
                RoutingMode.valueOf(decodeString(root, "routingMode") ?: ContractJson.fail()),
                warnings,
            ),
            deviceId,
        )
    }

    /**
     * An absent key and an explicit JSON null both yield null, but a non-string value such as
     * "source": 5 fails.
     */
    private fun decodeString(root: JSONObject, key: String): String? =
        if (!root.has(key) || root.isNull(key)) null else root.opt(key) as? String ?: ContractJson.fail()

    @Throws(JSONException::class)
    fun encode(snapshot: Snapshot, deviceId: String): String {
        // Normalizing before writing makes the output obey the rules decode enforces; every key is
        // written, with nulls as JSON null.
        val normalized = normalize(snapshot, deviceId)
        val root = JSONObject()
            .put("schema", 2)
            .put("source", normalized.source ?: JSONObject.NULL)
            .put("vless", normalized.vless ?: JSONObject.NULL)
            .put("turn", normalized.turn ?: JSONObject.NULL)
            .put("updatedAt", normalized.updatedAt)
            .put("selectedMode", normalized.selectedMode?.name ?: JSONObject.NULL)
            .put("uiURL", normalized.uiURL ?: JSONObject.NULL)
            .put("uiToken", normalized.uiToken ?: JSONObject.NULL)
            .put("uiDocument", normalized.uiDocument?.rawJSON ?: JSONObject.NULL)
            .put("provisioning", normalized.provisioning?.documentJSON() ?: JSONObject.NULL)
            .put("selectionInitialized", normalized.selectionInitialized)
            .put("selectedModeTitle", normalized.selectedModeTitle ?: JSONObject.NULL)
            .put("routingMode", normalized.routingMode.name)
            .put("warnings", JSONArray(normalized.warnings))
        val encoded = root.toString()
        // The limit counts UTF-8 bytes, so non-ASCII text reaches it in fewer characters.
        if (encoded.toByteArray(Charsets.UTF_8).size > MAX_BYTES) ContractJson.fail()
        return encoded
    }

    fun normalize(snapshot: Snapshot, deviceId: String): Snapshot {
        // updatedAt must be non-negative and source at most 16 * 1024 = 16,384 UTF-8 bytes.
        if (snapshot.updatedAt < 0 || (snapshot.source?.toByteArray(Charsets.UTF_8)?.size ?: 0) > 16 * 1024) ContractJson.fail()
        // A snapshot holds either a plain VLESS link or a provisioning document, never both.
        if (snapshot.vless != null && snapshot.provisioning != null) ContractJson.fail()
        // The token must be 16 to 256 characters, each a letter, digit, underscore or hyphen.
        if (snapshot.uiToken != null && !Regex("[A-Za-z0-9_-]{16,256}").matches(snapshot.uiToken)) ContractJson.fail()
        // vless is replaced by what parseVless returns, and a null result fails; uiDocument and
        // provisioning go back through their decoders, so stored values meet the same checks as
        // decoded ones.
        return snapshot.copy(
            vless = snapshot.vless?.let { ConfigurationParser.parseVless(it) ?: ContractJson.fail() },
            turn = snapshot.turn?.let { ConfigurationParser.validateStoredTurn(it, deviceId) },
            selectedMode = snapshot.selectedMode?.takeIf { it != SelectedMode.DIRECT },
            uiDocument = snapshot.uiDocument?.let { SubscriptionUIDocument.decode(it.rawJSON) },
            provisioning = snapshot.provisioning?.let { VlessProvisioning.decode(it.documentJSON()) },
        )
    }
}
