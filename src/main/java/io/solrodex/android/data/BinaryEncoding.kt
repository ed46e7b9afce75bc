/*
 * Decodes standard or URL-safe base64, with or without padding, into bytes. Malformed input throws
 * IllegalArgumentException from require or the character check.
 */
package io.solrodex.android.data

object BinaryEncoding {
    fun decodeBase64(value: String): ByteArray {
        val padded = value.replace('-', '+').replace('_', '/')
        val normalized = padded.trimEnd('=')
        val padding = padded.length - normalized.length
        // A length of 1 mod 4 leaves only 6 bits, too few for a byte.
        require(normalized.isNotEmpty() && normalized.length % 4 != 1 && padding <= 2)
        // Padding, when present, must complete the last quantum exactly.
        if (padding != 0) require(padded.length % 4 == 0 && padding == (4 - normalized.length % 4) % 4)
        // Each character carries 6 bits. For example, 6 characters give 36 bits, which floors to 4
        // whole bytes.
        val output = ByteArray(normalized.length * 6 / 8)
        var accumulator = 0
        var bits = 0
        var index = 0
        normalized.forEach { character ->
            val decoded = when (character) {
                in 'A'..'Z' -> character - 'A'
                in 'a'..'z' -> character - 'a' + 26
                in '0'..'9' -> character - '0' + 52
                '+' -> 62
                '/' -> 63
                else -> throw IllegalArgumentException("Invalid base64")
            }
            accumulator = (accumulator shl 6) or decoded
            bits += 6
            if (bits >= 8) {
                bits -= 8
                output[index++] = (accumulator shr bits).toByte()
                // This keeps only the bits not yet emitted, so the accumulator never grows past 13
                // bits.
                accumulator = accumulator and ((1 shl bits) - 1)
            }
        }
        // Bits left over after the last full byte must be zero, so non-canonical final characters
        // are rejected.
        require(accumulator == 0)
        return output
    }
}
