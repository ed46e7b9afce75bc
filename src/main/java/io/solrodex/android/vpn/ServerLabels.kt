/*
 * Produces display names for saved servers that cannot leak secrets held in the stored snapshot.
 * savedServerLabels picks the raw names for the selected mode and passes each one through
 * safeServerLabel. That function builds a list of protected strings from the snapshot's source, UI
 * URL, token, URI parts and secret-looking JSON fields (the JSON fields via collectLabels). Any
 * name that contains one of those strings is replaced by a numbered placeholder.
 */
package io.solrodex.android.vpn

import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

// Returns the tag only if it does not expose any credential or address taken from the snapshot.
fun safeServerLabel(
    tag: String?,
    fallback: String,
    snapshot: Snapshot,
): String {
    // A null tag, a tag that fails the pattern check, or a tag that Diagnostics.redactGeneric
    // would alter is replaced by the fallback before any snapshot scan.
    if (tag == null || !tag.matches(Regex("")) || Diagnostics.redactGeneric(tag) != tag) {
        return fallback
    }
    // The raw source, UI URL and token are protected whole, and the URI pieces added below also
    // catch shorter fragments of them.
    val protectedLabels = listOfNotNull(snapshot.source, snapshot.uiURL, snapshot.uiToken).toMutableList()
    listOf(snapshot.source, snapshot.uiURL).filterNotNull().forEach { raw ->
        runCatching {
            val uri = URI(raw)
            uri.path?.split(*charArrayOf())?.filter { it.length >= 8 }?.let(protectedLabels::addAll)
            // Items with no '=' give an empty value and are dropped, as are values under 3
            // characters.
            uri.query?.split(*charArrayOf())?.mapNotNullTo(protectedLabels) { item ->
                item.substringAfter('=', "").takeIf { it.length >= 3 }
            }
        }
    }
    listOf(snapshot.vless, snapshot.turn, snapshot.provisioning?.outbounds)
        .filterNotNull()
        .forEach { raw ->
            runCatching {
                // Unparseable JSON is skipped the same way as a bad URI.
                val json = if (raw.trimStart().startsWith("[")) JSONArray(raw) else JSONObject(raw)
                collectLabels(protectedLabels, json)
            }
        }
    // Matching is a case-insensitive substring check, and entries under 3 characters are ignored,
    // so a token "ab" never forces the fallback.
    return if (protectedLabels.any { it.length >= 3 && tag.contains(it, ignoreCase = true) }) {
        fallback
    } else {
        tag
    }
}

// Recursively gathers string values of secret-looking keys from the JSON tree.
private fun collectLabels(
    labels: MutableList<String>,
    value: Any?,
) {
    when (value) {
        is JSONObject ->
            value.keys().forEach { key ->
                val item = value.opt(key)
                // Keys match by substring, so "serverName" or "privateKey" count, and the values
                // of every key are still searched recursively.
                if (listOf("uuid", "key", "password", "token", "link", "server").any {
                        key.contains(it, ignoreCase = true)
                    } && item is String && item.length >= 3
                ) {
                    labels += item
                }
                collectLabels(labels, item)
            }

        is JSONArray -> for (index in 0 until value.length()) collectLabels(labels, value.opt(index))
    }
}

/**
 * Any missing field or bad JSON in the failover or vless data makes the whole list empty. For
 * example, primary "a" with backups ["b","c"] gives three names, and an unsafe third name becomes
 * "Сервер 3".
 */
fun savedServerLabels(snapshot: Snapshot): List<String> =
    when (snapshot.selectedMode) {
        SelectedMode.TURN -> listOf("VK TURN")
        SelectedMode.VLESS -> {
            val raw =
                runCatching {
                    val failover = snapshot.provisioning?.failover?.let(::JSONObject)
                    if (failover != null) {
                        val backups = failover.getJSONArray("backups")
                        listOf(failover.getString("primary")) +
                            (0 until backups.length()).map(backups::getString)
                    } else {
                        listOfNotNull(snapshot.vless?.let(::JSONObject)?.optString("tag")?.takeIf(String::isNotEmpty))
                    }
                }.getOrDefault(emptyList())
            raw.mapIndexed { index, tag ->
                safeServerLabel(tag, "Сервер ${index + 1}", snapshot)
            }
        }
        else -> emptyList()
    }
