package io.solrodex.android

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

fun subscriptionLink(raw: String, debug: Boolean): String? { return try {
    val uri = URI(raw)
    val embeddedUrl = when {
        uri.scheme != "vipin" || uri.host != "add-subscription" ||
            uri.rawUserInfo != null || uri.port != -1 || uri.rawFragment != null ||
            uri.rawPath !in listOf("", "/") -> return null
        else -> uri.rawQuery?.takeIf { it.startsWith("url=") && '&' !in it }
            ?.substring(4)
            ?.replace("+", "%2B")
            ?.let { URLDecoder.decode(it, "UTF-8") }
    } ?: return null
    if (embeddedUrl.isEmpty() || embeddedUrl.length > 16_384 ||
        embeddedUrl.any { it.isWhitespace() || it.isISOControl() || it == '\\' }
    ) return null
    val target = URI(embeddedUrl)
    val scheme = target.scheme?.lowercase(Locale.ROOT)
    val host = target.host
    if (host.isNullOrBlank() || target.rawUserInfo != null || target.rawFragment != null ||
        target.port == 0 || target.port > 65_535
    ) return null
    // The brackets are removed because URI.host returns IPv6 literals as "[::1]".
    val debugHost = host.lowercase(Locale.ROOT).removePrefix("[").removeSuffix("]") in listOf("localhost", "127.0.0.1", "::1")
    if (scheme != "https" && !(debug && scheme == "http" && debugHost)) return null
    embeddedUrl
} catch (e: Exception) {
    // Malformed syntax in either URI, or a bad percent escape, throws here and yields null.
    null
}
}
