/*
 * Strict validators for subscription JSON nodes. Each one either returns the typed value or throws
 * the same ProfileException through fail(), so callers see one error for any schema violation.
 */
package io.solrodex.android.data

import org.json.JSONArray
import org.json.JSONObject

object ContractJson {
    fun fail(): Nothing = throw ProfileException("Некорректный документ подписки.")

    fun fields(node: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) {
        val actual = node.keys().asSequence().toSet()
        // This rejects both missing required keys and any key that is in neither set.
        if (!actual.containsAll(required) || !(required + optional).containsAll(actual)) fail()
    }

    fun text(node: JSONObject, key: String, minLength: Int = 1, maxLength: Int = 4096): String {
        val value = node.opt(key) as? String ?: fail()
        // Length is counted in code points, so an emoji made of a surrogate pair counts as one.
        if (value.codePointCount(0, value.length) !in minLength..maxLength) fail()
        return value
    }

    fun integer(node: JSONObject, key: String, max: Long = 9_007_199_254_740_991L): Long {
        val number = node.opt(key) as? Number ?: fail()
        val raw = number.toString()
        // Only plain digit strings pass, which rejects negatives, 1.5 and exponent forms. The
        // default max is 2^53-1.
        if (!raw.matches(Regex("[0-9]+"))) fail()
        val value = raw.toLongOrNull()
        if (value == null || value !in 0L..max) fail()
        return value
    }

    fun array(node: JSONObject, key: String): List<JSONObject> {
        val values = node.opt(key) as? JSONArray ?: fail()
        return List(values.length()) { values.opt(it) as? JSONObject ?: fail() }
    }

    /**
     * An absent key means visible. Any value that is not a boolean fails.
     */
    fun visible(node: JSONObject): Boolean = if (!node.has("visible")) true else (node.opt("visible") as? Boolean ?: fail())

    fun optional(node: JSONObject, key: String, nullable: Boolean = false, minLength: Int = 1): String? =
        if (!node.has(key) || nullable && node.isNull(key)) null else text(node, key, minLength)
}
