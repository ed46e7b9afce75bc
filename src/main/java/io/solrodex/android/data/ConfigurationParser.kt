/*
 * Checks imported VLESS and VK TURN profile text and turns it into JSON strings. parseVless
 * narrows a JSON root, or its outbounds array, to one VLESS outbound, checks it, and gives the
 * serialized outbound to an optional core check. parseTurn takes either of two link formats,
 * reduces both to a camelCase settings object, and buildTurn turns that into snake_case proxy and
 * optional wireguard sections. validateStoredTurn maps stored output back to settings and runs
 * buildTurn again. All rejections go through three Nothing-returning helpers that throw
 * ProfileException.
 */
package io.solrodex.android.data

import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ConfigurationParser {
    /**
     * 8 * 1024 * 1024 = 8,388,608, the size cap handed to StrictJson for VLESS input.
     */
    const val MAX_CONFIG_BYTES = 8 * 1024 * 1024
    /**
     * 131,072 bytes (128 KiB) caps trimmed TURN text, decoded envelopes and stored TURN JSON.
     */
    private const val MAX_TURN_BYTES = 131_072
    private val uuidPattern = Regex("")

    /**
     * Returns null only when no VLESS outbound exists. Any other failure, including an exception
     * thrown by validateCore, ends in invalidVless. validateCore runs last, so it only sees
     * outbounds that passed the local checks.
     */
    fun parseVless(text: String, validateCore: (String) -> Unit = {}): String? {
        return try {
            val root = StrictJson.objectValue(text, MAX_CONFIG_BYTES)
            if (root.has("kind") || root.has("schemaVersion")) invalidVless()
            // A root typed vless counts as a single outbound. Otherwise outbounds must be an array
            // of objects, and one non-object entry fails the whole import instead of being
            // skipped.
            val vlessOutbounds = if (root.opt("type") == "vless") {
                listOf(root)
            } else {
                val outbounds = root.opt("outbounds") as? JSONArray ?: invalidVless()
                (0 until outbounds.length()).mapNotNull { index ->
                    val outbound = outbounds.opt(index) as? JSONObject ?: invalidVless()
                    if (outbound.opt("type") == "vless") outbound else null
                }
            }
            if (vlessOutbounds.isEmpty()) return null
            val namedValues = vlessOutbounds.filter {
                it.opt("tag") == ""
            }
            // Tag-matched outbounds win over untagged ones. With two VLESS outbounds where one tag
            // matches, that one is used; with two and no match, the size is 2 and the input is
            // rejected.
            val candidates = namedValues.ifEmpty { vlessOutbounds }
            if (candidates.size != 1) invalidVless()
            val outbound = candidates.single()
            val server = outbound.opt("server") as? String ?: invalidVless()
            if (
                server.isBlank() ||
                hasControls(server) ||
                server.any { it.isWhitespace() || it in "" }
            ) invalidVless()
            // The port is only range-checked and then dropped; 443.0 passes through integer, 443.5
            // does not.
            integer(outbound.opt("server_port"), 1..65535) ?: invalidVless()
            val identity = outbound.opt("uuid") as? String ?: invalidVless()
            if (!uuidPattern.matches(identity)) invalidVless()
            // A second parse: an IllegalArgumentException here lands in the generic catch.
            UUID.fromString(identity)
            if (outbound.has("detour")) invalidVless()
            // Runs on the whole outbound, nested objects included.
            rejectFilePaths(outbound)
            val configuration = outbound.toString()
            validateCore(configuration)
            configuration
        } catch (_: ProfileException) {
            invalidVless()
        } catch (_: Exception) {
            invalidVless()
        }
    }

    /**
     * ProfileException is rethrown so the unsupported and invalid messages stay distinct. Other
     * failures, such as URISyntaxException or bad percent escapes, become invalidTurn.
     */
    fun parseTurn(text: String, deviceId: String): String = try {
        val normalized = text.trim()
        // Counts bytes, not characters: 50,000 two-byte Cyrillic characters (100,000 bytes) pass,
        // 70,000 (140,000 bytes) fail.
        if (normalized.toByteArray(Charsets.UTF_8).size > MAX_TURN_BYTES) invalidTurn()
        val settings = if (normalized.startsWith("", ignoreCase = true)) {
            parseWdtt(normalized)
        } else {
            parseVkTurnProxy(normalized)
        }
        buildTurn(settings, deviceId).toString()
    } catch (error: ProfileException) {
        throw error
    } catch (_: Exception) {
        invalidTurn()
    }

    /**
     * Reverses buildTurn's key mapping. Unlike parseTurn it catches nothing, so
     * non-ProfileException errors reach the caller unchanged.
     */
    internal fun validateStoredTurn(text: String, deviceId: String): String {
        val root = StrictJson.objectValue(text, MAX_TURN_BYTES)
        val proxy = root.opt("proxy") as? JSONObject ?: invalidTurn()
        val settings = JSONObject()
            .put("vkLink", proxy.opt("vk_link"))
            .put("peerAddress", proxy.opt("peer_addr"))
            .put("useWrapA", proxy.optBoolean("use_wrap_a", false))
            .put("", proxy.optBoolean("", false))
            .put("useUDP", proxy.opt("use_udp"))
            .put("numConnections", proxy.opt("num_conns"))
        // Copied only when present, because buildTurn requires it only on the primary wrap path.
        if (proxy.has("wrap_a_password")) {
            settings.put("wrapAPassword", proxy.opt("wrap_a_password"))
        }
        if (proxy.has("turn_server")) {
            val host = proxy.opt("turn_server") as? String ?: invalidTurn()
            val port = proxy.opt("turn_port") as? String ?: invalidTurn()
            // Rebuilds an authority that endpoint can parse, bracketing hosts with colons: "::1"
            // and "3478" give "[::1]:3478", which buildTurn splits again.
            val authority = if (host.contains(':')) "[$host]:$port" else "$host:$port"
            settings.put("turnServerOverride", authority)
        }
        (root.opt("wireguard") as? JSONObject)?.let { wireGuard ->
            settings
                .put("privateKey", wireGuard.opt("private_key"))
                .put("peerPublicKey", wireGuard.opt("public_key"))
                .put("tunnelAddress", wireGuard.opt("address"))
            (wireGuard.opt("preshared_key") as? String)
                ?.takeIf(String::isNotEmpty)
                ?.let { settings.put("presharedKey", it) }
        }
        return buildTurn(settings, deviceId).toString()
    }

    private fun parseWdtt(link: String): JSONObject {
        // Drops the first seven characters, then splits into at most six fields, so the last field
        // keeps any further separators. Field 0 is the host, 1 the port, 4 the password and 5 the
        // token.
        val fields = link.substring(7).split(*charArrayOf(), limit = 6)
        if (fields.size != 6 || fields[4].isEmpty()) invalidTurn()
        val port = fields[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: invalidTurn()
        val rawToken = fields[5].substringBefore('#').substringBefore(',')
        val acceptedPrefixes = listOf(
            "https://vk.ru/call/join/",
            "https://vk.com/call/join/",
            "https://vk.me/join/",
        )
        val prefix = acceptedPrefixes.firstOrNull {
            rawToken.startsWith(it, ignoreCase = true)
        }
        val token = prefix?.let { rawToken.substring(it.length) } ?: rawToken
        if (
            token.isEmpty() ||
            token.any { it in "/?#" } ||
            hasControls(token)
        ) invalidTurn()
        // Always sets useWrapA, so buildTurn takes the primary wrap path.
        return JSONObject()
            .put("vkLink", "https://vk.ru/call/join/$token")
            .put("peerAddress", "${fields[0]}:$port")
            .put("useWrapA", true)
            .put("wrapAPassword", fields[4])
    }

    private fun parseVkTurnProxy(link: String): JSONObject {
        val uri = URI(link)
        if (
            !uri.scheme.equals("", ignoreCase = true) ||
            !uri.host.equals("import", ignoreCase = true) ||
            (uri.path ?: "").isNotEmpty() || uri.userInfo != null ||
            uri.fragment != null || uri.port != -1
        ) invalidTurn()
        val query = uri.rawQuery ?: invalidTurn()
        val parsed = query.split(*charArrayOf()).map { part ->
            val fields = part.split(*charArrayOf(), limit = 2)
            decodeQuery(fields[0]) to if (fields.size == 2) decodeQuery(fields[1]) else ""
        }
        // singleOrNull rejects both a missing data parameter and a repeated one.
        val data = parsed.filter { it.first == "data" }.singleOrNull()?.second ?: invalidTurn()
        if (
            data.length > 90_000 ||
            data.isEmpty() ||
            !Regex("").matches(data)
        ) invalidTurn()
        val envelope = try {
            BinaryEncoding.decodeBase64(data)
        } catch (_: Exception) {
            invalidTurn()
        }
        val root = StrictJson.objectValue(decodeUtf8(envelope), MAX_TURN_BYTES)
        // The range 1..1 makes integer return null for any other version, and null != 1 rejects
        // it.
        val version = integer(root.opt("version"), 1..1)
        if (version != 1 || root.opt("type") != "connection") invalidTurn()
        return root.opt("settings") as? JSONObject ?: invalidTurn()
    }

    /**
     * '+' is replaced before URLDecoder runs, so URLDecoder's plus-to-space rule never applies to
     * it.
     */
    private fun decodeQuery(value: String): String =
        URLDecoder.decode(value.replace("+", ""), "UTF-8")

    /**
     * Checks in order: flag types, wrap-mode gating, string types and control characters, VK link,
     * peer and connection count, then builds output. Keys in the output differ from the input
     * keys.
     */
    private fun buildTurn(settings: JSONObject, deviceId: String): JSONObject {
        listOf("useWrapA", "", "useWrap", "useWrapS", "", "useCookieAuth", "useUDP")
            .forEach { key ->
                if (settings.has(key) && !settings.isNull(key) && settings.opt(key) !is Boolean) {
                    invalidTurn()
                }
            }
        val primaryWrap = settings.opt("useWrapA") == true
        val secondaryWrap = settings.opt("") == true
        // Needs at least one wrap mode. Any other listed feature set to true gives the separate
        // unsupported message.
        if (!primaryWrap && !secondaryWrap) unsupportedTurn()
        listOf("useWrap", "useWrapS", "", "useCookieAuth")
            .forEach { if (settings.opt(it) == true) unsupportedTurn() }
        listOf(
            "privateKey",
            "peerPublicKey",
            "tunnelAddress",
            "vkLink",
            "peerAddress",
            "presharedKey",
            "dnsServers",
            "turnServerOverride",
            "wrapAPassword",
        ).forEach { key ->
            if (settings.has(key) && !settings.isNull(key)) {
                // Numbers or objects under these keys fail, and so do strings with control
                // characters.
                val value = settings.opt(key) as? String ?: invalidTurn()
                if (hasControls(value)) invalidTurn()
            }
        }

        val vkLink = requiredString(settings, "vkLink")
        val vkUrl = URI(vkLink)
        // The lowercased host picks the required path prefix, and an unknown host is rejected. The
        // path must then be longer than the prefix, so a link ending at the prefix fails.
        val requiredPathPrefix = when (vkUrl.host?.lowercase(Locale.ROOT)) {
            "", "" -> "/call/join/"
            "" -> "/join/"
            else -> invalidTurn()
        }
        if (
            vkUrl.scheme != "https" ||
            vkUrl.userInfo != null ||
            vkUrl.port !in listOf(-1, 443) ||
            !(vkUrl.path ?: "").startsWith(requiredPathPrefix) ||
            (vkUrl.path ?: "").length <= requiredPathPrefix.length ||
            vkUrl.fragment != null
        ) invalidTurn()
        val peerAddress = requiredString(settings, "peerAddress")
        // Called only to check the value; the original peerAddress string is stored.
        endpoint(peerAddress)
        // Missing and JSON null both give 30 (org.json isNull is true for absent keys). 50.0 is
        // accepted; 0 and 51 are rejected.
        val numConnections = if (settings.isNull("numConnections")) 30
            else integer(settings.opt("numConnections"), 1..50) ?: invalidTurn()

        val proxy = JSONObject()
            .put("vk_link", vkLink)
            .put("peer_addr", peerAddress)
            .put("", !primaryWrap)
            .put("", !primaryWrap)
            .put("use_udp", settings.opt("useUDP") == true)
            .put("num_conns", numConnections)
            .put("use_cookie_auth", false)
        val configuration = JSONObject().put("proxy", proxy)

        // If both wrap flags are set, the primary path wins. It needs a password and device id;
        // the other path needs two keys and a tunnel address.
        if (primaryWrap) {
            val password = requiredString(settings, "wrapAPassword")
            // deviceId is checked only here, where it is written out.
            if (deviceId.isBlank() || hasControls(deviceId)) invalidTurn()
            proxy.put("use_wrap_a", true).put("wrap_a_password", password).put("device_id", deviceId)
        } else {
            val privateKey = requiredString(settings, "privateKey")
            val publicKey = requiredString(settings, "peerPublicKey")
            if (!validKey(privateKey) || !validKey(publicKey)) invalidTurn()
            val tunnelAddress = requiredString(settings, "tunnelAddress")
            if (!validTunnelAddress(tunnelAddress)) invalidTurn()
            val wireGuard = JSONObject()
                .put("private_key", privateKey)
                .put("public_key", publicKey)
                .put("address", tunnelAddress)
                .put("", 1280)
            (settings.opt("presharedKey") as? String)?.let { presharedKey ->
                if (!validKey(presharedKey)) invalidTurn()
                wireGuard.put("preshared_key", presharedKey)
            }
            configuration.put("wireguard", wireGuard)
        }

        (settings.opt("turnServerOverride") as? String)?.takeIf(String::isNotEmpty)?.let {
            val override = endpoint(it)
            proxy.put("turn_server", override.host.removePrefix("[").removeSuffix("]"))
            proxy.put("turn_port", override.port.toString())
        }
        return configuration
    }

    private fun endpoint(value: String): URI {
        val uri = URI("udp://$value")
        if (
            uri.host.isNullOrBlank() || uri.port !in 1..65535 ||
            uri.userInfo != null || (uri.path ?: "").isNotEmpty() || uri.query != null ||
            uri.fragment != null
        ) invalidTurn()
        return uri
    }

    /**
     * Needs the pattern match and a base64 decode of exactly 32 bytes. Decode errors count as
     * false.
     */
    private fun validKey(value: String): Boolean = try {
        value.matches(Regex("")) &&
            BinaryEncoding.decodeBase64(value).size == 32
    } catch (_: Exception) {
        false
    }

    private fun validTunnelAddress(value: String): Boolean {
        val fields = value.split(*charArrayOf())
        // Needs exactly two fields, the second an integer from 1 to 32.
        if (fields.size != 2 || fields[1].toIntOrNull() !in 1..32) return false
        return fields[0].split(*charArrayOf()).let { octets ->
            octets.size == 4 && octets.all { segment ->
                segment.isNotEmpty() && segment.all { it in '0'..'9' } &&
                    segment.toIntOrNull() in 0..255
            }
        }
    }

    /**
     * A missing, non-string or empty value all lead to invalidTurn.
     */
    private fun requiredString(root: JSONObject, key: String): String =
        (root.opt(key) as? String)?.takeIf(String::isNotEmpty) ?: invalidTurn()

    /**
     * Any key ending in _path or Path, at any depth in objects or arrays, fails the import.
     * Scalars are ignored.
     */
    private fun rejectFilePaths(value: Any?) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                if (key.endsWith("_path") || key.endsWith("Path")) invalidVless()
                rejectFilePaths(value.opt(key))
            }
            is JSONArray -> for (index in 0 until value.length()) {
                rejectFilePaths(value.opt(index))
            }
        }
    }

    /**
     * Accepts any Number that is finite, whole and in range: 3.0 gives 3 and 3.5 gives null. 1e10
     * saturates to Int.MAX_VALUE in toInt, no longer equals the double, and gives null.
     */
    internal fun integer(value: Any?, range: IntRange): Int? {
        val number = value as? Number ?: return null
        val double = number.toDouble()
        val integer = double.toInt()
        return integer.takeIf { double.isFinite() && double == integer.toDouble() && it in range }
    }

    /**
     * REPORT makes malformed or unmappable bytes throw instead of being replaced, and the error
     * becomes a ProfileException.
     */
    internal fun decodeUtf8(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: Exception) {
        throw ProfileException("Ответ содержит некорректный UTF-8.")
    }

    /**
     * Counts only C0 controls and DEL; C1 characters such as U+0085 are not counted.
     */
    private fun hasControls(value: String): Boolean = value.any { it.code < 0x20 || it.code == 0x7F }

    /**
     * One message covers every VLESS rejection.
     */
    private fun invalidVless(): Nothing =
        throw ProfileException(
            "Нужен JSON с одним VLESS-сервером или единственным сервером R3-N1, без detour.",
        )

    private fun invalidTurn(): Nothing =
        throw ProfileException("В ссылке VK TURN отсутствуют обязательные поля или одно из них некорректно.")

    private fun unsupportedTurn(): Nothing =
        throw ProfileException("")
}
