/*
 * Turns a JSON update description into an immutable UpdateManifest, or throws UpdateException with
 * a user-facing message. parse first reads the text through StrictJson with a size cap. It then
 * checks each field in turn: a positive integer version code, a bounded version name, HTTPS links,
 * a 64-digit hex checksum, an optional boolean flag and bounded notes. The private string helpers
 * and requireHttpsUrl hold the checks that several fields share, and the first failed check aborts
 * the whole parse.
 */
package io.solrodex.android.update

import io.solrodex.android.data.StrictJson
import java.net.URI
import java.util.Locale
import org.json.JSONObject

data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val pageUrl: String?,
    val sha256: String,
    val required: Boolean = false,
    val notes: String? = null
) {
    companion object {
        const val MANIFEST_URL = "https://updates.example/app-version.json"
        // Upper bound on the size of the manifest text accepted by the parser.
        const val MAX_JSON_BYTES = 64 * 1024

        @Throws(UpdateException::class)
        fun parse(text: String): UpdateManifest {
            val obj = try {
                StrictJson.objectValue(text, MAX_JSON_BYTES)
            } catch (_: Exception) {
                throw UpdateException("Сервер вернул некорректное описание обновления.")
            }
            // The JSON number is turned to text and must be digits with no leading zero, so 12
            // passes while 12.5 or -5 fail; toLongOrNull yields null past the Long range.
            val versionCode = (obj.opt("versionCode") as? Number)?.toString()
                ?.takeIf { it.matches(Regex("[1-9][0-9]*")) }?.toLongOrNull()
                ?: throw UpdateException("Некорректный номер версии обновления.")
            if (versionCode <= 0L) throw UpdateException("Некорректный номер версии обновления.")
            val versionName = obj.parseRequiredString("versionName")
            if (versionName.length > 200) {
                throw UpdateException("Некорректное название версии обновления.")
            }
            val apkUrl = requireHttpsUrl(obj.parseRequiredString("apkUrl"))
            val pageUrl = obj.parseOptionalString("pageUrl")?.let { requireHttpsUrl(it) }
            val releaseUrl = obj.parseOptionalString("releaseUrl")?.let { requireHttpsUrl(it) }
            // The value is lowercased before matching, so an uppercase hex digest is accepted and
            // stored in lower case.
            val sha256 = obj.parseRequiredString("sha256").lowercase(Locale.ROOT)
            if (!sha256.matches(Regex("[0-9a-f]{64}"))) {
                throw UpdateException("Некорректная SHA-256 сумма обновления.")
            }
            // A missing flag means false, but a present non-boolean such as the string "true" is
            // an error.
            val required = if (obj.has("required")) obj.opt("required") as? Boolean
                ?: throw UpdateException("Некорректное поле required в описании обновления.")
            else false
            val notes = obj.parseOptionalString("notes")
            if (notes != null && notes.length > 16_000) {
                throw UpdateException("Слишком длинное описание обновления.")
            }
            // pageUrl falls back to releaseUrl when absent or blank, though both are validated as
            // HTTPS whenever present.
            return UpdateManifest(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUrl,
                pageUrl = pageUrl ?: releaseUrl,
                sha256 = sha256,
                required = required,
                notes = notes
            )
        }

        /**
         * Missing, non-string and whitespace-only values all throw; the returned value is trimmed.
         */
        private fun JSONObject.parseRequiredString(name: String): String =
            (opt(name) as? String)?.trim()?.takeIf(String::isNotEmpty)
                ?: throw UpdateException("В описании обновления отсутствует поле $name.")

        // A present non-string value is an error; a blank string counts as absent.
        private fun JSONObject.parseOptionalString(name: String): String? {
            if (!has(name) || isNull(name)) return null
            val value = opt(name) as? String
                ?: throw UpdateException("Некорректное поле $name в описании обновления.")
            return value.trim().takeIf(String::isNotEmpty)
        }

        @Throws(UpdateException::class)
        internal fun requireHttpsUrl(value: String): String {
            val uri = try {
                URI(value)
            } catch (_: Exception) {
                null
            }
            // This rejects non-https schemes (compared case-insensitively), a missing host, user
            // info, fragments, out-of-range ports (-1 means none), values over 8192 characters and
            // control characters; the original string is returned unchanged.
            if (uri == null || !uri.scheme.equals("https", true) || uri.host.isNullOrBlank() ||
                uri.rawUserInfo != null || uri.rawFragment != null || uri.port !in -1..65535 ||
                value.length > 8192 || value.any { it.code < 0x20 }
            ) {
                throw UpdateException("Ссылка обновления должна быть корректным HTTPS-адресом.")
            }
            return value
        }
    }
}
