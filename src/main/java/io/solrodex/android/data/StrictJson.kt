/*
 * Parses JSON text with a hand-written recursive-descent Scanner that is stricter than plain JSON
 * parsing and builds org.json JSONObject and JSONArray trees. objectValue checks the overall byte
 * size, runs the Scanner over the whole text, requires an object at the top, and turns every
 * failure into one ProfileException. advertisesProvisioning runs the same Scanner only to learn
 * whether a top-level object showed a "kind" or "schemaVersion" key before parsing stopped. Inside
 * Scanner, all methods share one offset cursor. Each method starts reading at offset and leaves it
 * just past what it consumed.
 */
package io.solrodex.android.data

import org.json.JSONArray
import org.json.JSONObject

internal object StrictJson {
    fun objectValue(text: String, maxBytes: Int, maxDeviceAccessBytes: Int? = null): JSONObject {
        // The size is counted in UTF-8 bytes, not characters, so a Cyrillic letter counts as 2.
        if (text.toByteArray().size > maxBytes) invalid()
        return try {
            // A valid top-level array or number fails the cast and is rejected like malformed
            // text.
            Scanner(text, maxDeviceAccessBytes).parse() as? JSONObject ?: invalid()
        } catch (e: ProfileException) {
            // Failures raised by the scanner itself are rethrown as a fresh exception, so callers
            // always get the same message.
            invalid()
        } catch (e: Exception) {
            invalid()
        }
    }

    /**
     * The flag survives a failed parse, so `{"kind":1,` still returns true, because the key is
     * seen before the error.
     */
    fun advertisesProvisioning(text: String): Boolean {
        val scanner = Scanner(text)
        // Parse errors are ignored; only the top-level keys seen so far matter here.
        try {
            scanner.parse()
        } catch (e: Exception) {
        }
        return scanner.advertisesProvisioning
    }

    /**
     * It returns Nothing, so it can serve as an expression in elvis and when branches.
     */
    private fun invalid(): Nothing = throw ProfileException("Некорректный JSON конфигурации.")

    private class Scanner(
        private val text: String,
        private val maxDeviceAccessBytes: Int? = null,
    ) {
        // Index of the next unread character, which only moves forward.
        private var offset = 0
        // Set only for keys of the outermost object, since nested objects have depth 1 or more.
        var advertisesProvisioning = false
            private set

        fun parse(): Any {
            val value = value(0)
            whitespace()
            // Anything but whitespace after the first value is rejected, for example `{} x`.
            if (offset != text.length) invalid()
            return value
        }

        private fun whitespace() {
            while (offset < text.length && text[offset] in " \t\n\r") offset += 1
        }

        // Leading whitespace is skipped first, and the character is consumed only when it matches.
        private fun take(char: Char): Boolean {
            whitespace()
            if (offset >= text.length || text[offset] != char) return false
            offset += 1
            return true
        }

        private fun value(depth: Int): Any {
            // Depth 0 is the top-level value, so at most 128 nested levels are accepted and
            // recursion stays bounded.
            if (depth >= 128) invalid()
            whitespace()
            return when (text.getOrNull(offset) ?: invalid()) {
                '{' -> {
                    offset += 1
                    // Duplicate keys are rejected here instead of letting put replace the earlier
                    // value.
                    val keys = HashSet<String>()
                    JSONObject().also { result ->
                        if (!take('}')) {
                            do {
                                whitespace()
                                // Keys must be strings. A trailing comma such as `{"a":1,}` fails
                                // here because '}' follows the comma.
                                if (text.getOrNull(offset) != '"') invalid()
                                val key = string()
                                if (depth == 0 && key in listOf("kind", "schemaVersion")) {
                                    advertisesProvisioning = true
                                }
                                if (!keys.add(key)) invalid()
                                if (!take(':')) invalid()
                                whitespace()
                                // start is taken after whitespace, so the raw slice below covers
                                // exactly the value's own characters.
                                val start = offset
                                val value = value(depth + 1)
                                // The raw top-level "device_access" value has its own size limit.
                                if (depth == 0 && key == "device_access" && maxDeviceAccessBytes != null) {
                                    val raw = text.substring(start, offset)
                                    if (raw.toByteArray().size > maxDeviceAccessBytes) invalid()
                                }
                                result.put(key, value)
                            } while (take(','))
                            if (!take('}')) invalid()
                        }
                    }
                }
                '[' -> {
                    offset += 1
                    JSONArray().also { result ->
                        if (!take(']')) {
                            // `[1,]` fails because value is called on ']'.
                            do result.put(value(depth + 1)) while (take(','))
                            if (!take(']')) invalid()
                        }
                    }
                }
                '"' -> string()
                't' -> {
                    literal("true")
                    true
                }
                'f' -> {
                    literal("false")
                    false
                }
                'n' -> {
                    literal("null")
                    JSONObject.NULL
                }
                '-', in '0'..'9' -> number()
                else -> invalid()
            }
        }

        private fun literal(word: String) {
            // `tru` is rejected here, while `trueX` passes this check and then fails at the next
            // separator or end check.
            if (!text.startsWith(word, offset)) invalid()
            offset += word.length
        }

        private fun isDigitAt(index: Int): Boolean = text.getOrNull(index) in '0'..'9'

        // Follows the JSON number grammar: for `01` only "0" is read, and the leftover '1' makes
        // the caller fail. `1.` and `1e` are rejected, and a leading '+' or '.' never reaches this
        // method.
        private fun number(): Number {
            val start = offset
            if (text.getOrNull(offset) == '-') offset += 1
            if (text.getOrNull(offset) == '0') {
                offset += 1
            } else {
                if (text.getOrNull(offset) !in '1'..'9') invalid()
                while (isDigitAt(offset)) offset += 1
            }
            if (text.getOrNull(offset) == '.') {
                offset += 1
                if (!isDigitAt(offset)) invalid()
                while (isDigitAt(offset)) offset += 1
            }
            if (text.getOrNull(offset) == 'e' || text.getOrNull(offset) == 'E') {
                offset += 1
                if (text.getOrNull(offset) == '+' || text.getOrNull(offset) == '-') {
                    offset += 1
                }
                if (!isDigitAt(offset)) invalid()
                while (isDigitAt(offset)) offset += 1
            }
            // The exact source text is kept rather than converted.
            return TokenNumber(text.substring(start, offset))
        }

        private fun string(): String {
            // The post-increment consumes the opening quote.
            if (text.getOrNull(offset++) != '"') invalid()
            val value = StringBuilder()
            while (offset < text.length) {
                val char = text[offset++]
                when {
                    char == '"' -> {
                        val result = value.toString()
                        // Reject unpaired surrogates.
                        var index = 0
                        while (index < result.length) {
                            val current = result[index++]
                            if (current.isHighSurrogate()) {
                                if (index >= result.length || !result[index++].isLowSurrogate()) invalid()
                            } else if (current.isLowSurrogate()) {
                                invalid()
                            }
                        }
                        return result
                    }
                    // Raw control characters below space must be escaped.
                    char < ' ' -> invalid()
                    char == '\\' -> {
                        val escaped = text.getOrNull(offset++) ?: invalid()
                        value.append(
                            when (escaped) {
                                '"', '\\', '/' -> escaped
                                'b' -> '\b'
                                'f' -> 12.toChar()
                                'n' -> '\n'
                                'r' -> '\r'
                                't' -> '\t'
                                'u' -> {
                                    // Exactly four hex digits must follow, otherwise the string is
                                    // rejected.
                                    if (offset + 4 > text.length) invalid()
                                    val hex = text.substring(offset, offset + 4)
                                    if (hex.any { it !in "0123456789abcdefABCDEF" }) invalid()
                                    offset += 4
                                    hex.toInt(16).toChar()
                                }
                                else -> invalid()
                            },
                        )
                    }
                    else -> value.append(char)
                }
            }
            // The input ended before a closing quote.
            invalid()
        }
    }

    /**
     * A Number backed by the literal token, where each conversion parses the token again and
     * toString returns it unchanged.
     */
    private class TokenNumber(private val token: String) : Number() {
        override fun toByte(): Byte = toInt().toByte()
        override fun toShort(): Short = toInt().toShort()
        /**
         * Goes through Double, so "2.9" becomes 2.
         */
        override fun toInt(): Int = toDouble().toInt()
        /**
         * Integer tokens are parsed exactly, so 9007199254740993 keeps its last digit. Other
         * tokens go through Double, so "1e3" gives 1000.
         */
        override fun toLong(): Long = token.toLongOrNull() ?: toDouble().toLong()
        override fun toFloat(): Float = token.toFloat()
        override fun toDouble(): Double = token.toDouble()
        override fun toString(): String = token
    }
}
