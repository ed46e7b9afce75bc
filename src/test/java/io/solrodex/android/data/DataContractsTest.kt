/*
 * Checks the data layer's parsing and encoding rules with hand-built JSON: the strict parser and
 * the field helpers on top of it, base64 decoding, the subscription UI document, VLESS
 * provisioning, the snapshot codec, and the device and refresh policies. The fixtures at the top
 * are internal so other tests in the package can reuse them. They are a valid UI document, a
 * provisioning builder that takes an edit, and refused, which expects a ProfileException. Most
 * cases change one thing in a valid input and expect a refusal, so each failure points at a single
 * rule.
 */
package io.solrodex.android.data

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * It has 21 characters; a 15-character token is refused at encode, as
 * snapshotCodecRoundTripAndSchemaOne shows.
 */
internal const val TOKEN = "token_ABCDEFGHIJ12345"

/**
 * A valid document used as the base; uiValidatorChecksReferencesBlockTypesAndValues breaks it one
 * substring at a time.
 */
internal val UI_DOCUMENT = """{"schemaVersion":1,"blocks":[
 {"id":"block01","type":"card","title":"Подписка","buttons":[{"id":"more","title":"Ещё","action":{"type":"openBlock","targetId":"block03"}}]},
 {"id":"block03","type":"actionSheet","title":"Действия","buttons":[{"id":"site","title":"Сайт","action":{"type":"openExternalUrl","url":"https://example.org/a"}}]},
 {"id":"block04","type":"selectionList","items":[
  {"id":"option01","title":"Обычный ВПН","text":"","state":"available","detailsPageId":"page1","buttons":[{"id":"info","title":"Подробнее","action":{"type":"openScreen","targetId":"page1"}}]},
  {"id":"option02","title":"Обход БС","text":"","state":"available","buttons":[]}]},
 {"id":"block05","type":"menu","items":[{"id":"help","title":"Помощь","action":{"type":"openScreen","targetId":"page1"}}]},
 {"id":"block06","type":"progress","value":5,"maximum":10,"unit":"bytes","period":"month","resetAt":"2024-02-29T00:00:00+03:00"}],
 "pages":[{"id":"page1","title":"Страница","text":"Текст"}]}"""

/**
 * Builds a valid available provisioning with primary p and backups b1 to b3, then applies edit to
 * the built object before serializing, so a test can break exactly one field.
 */
internal fun provisioning(edit: JSONObject.() -> Unit = {}): String {
    // The outbounds differ only by tag, which also forms their server and server_name.
    fun outbound(tag: String) = JSONObject(
        """{"type":"vless","tag":"$tag","server":"$tag.example","server_port":443,"uuid":"123e4567-e89b-12d3-a456-426614174000",
        "flow":"xtls-rprx-vision","tls":{"enabled":true,"server_name":"$tag.example","utls":{"enabled":true,"fingerprint":"chrome"},
        "reality":{"enabled":true,"public_key":"${"A".repeat(43)}","short_id":"0a1b"}}}"""
    )
    return JSONObject().put("schemaVersion", 1).put("kind", "vless-failover").put("state", "available")
        .put("outbounds", JSONArray(listOf("p", "b1", "b2", "b3").map(::outbound)))
        .put("failover", JSONObject("""{"selector":"vk-wg","primary":"p","backups":["b1","b2","b3"],"intervalMilliseconds":10000,
            "timeoutMilliseconds":5000,"failureThreshold":2,"recoveryThreshold":3}"""))
        .apply(edit).toString()
}

internal fun refused(block: () -> Unit) {
    assertThrows(ProfileException::class.java) { block() }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataContractsTest {
    @Test
    fun strictJsonRefusesWhatOrgJsonTolerates() {
        // Each text breaks one rule that org.json tolerates: duplicate key, trailing comma,
        // leading zero, raw control character, lone surrogate escape, trailing data, plus sign,
        // bare fraction dot, non-object top level, single quotes, bad literal, and nesting 129
        // levels deep.
        listOf(
            """{"a":1,"a":2}""", """{"a":[1,]}""", """{"a":01}""", "{\"a\":\"\u0001\"}", """{"a":"\ud800"}""",
            """{}x""", """{"a":+1}""", """{"a":1.}""", """[1]""", """{'a':1}""", """{"a":tru}""",
            "{\"a\":" + "[".repeat(128) + "]".repeat(128) + "}",
        ).forEach { text -> refused { StrictJson.objectValue(text, 1 shl 20) } }
        // The object plus 127 arrays is 128 levels and passes, while 128 arrays above is one level
        // too many.
        StrictJson.objectValue("{\"a\":" + "[".repeat(127) + "]".repeat(127) + "}", 1 shl 20)
        // A number keeps its source text, so "-0.5e+3" comes back as written.
        assertEquals("-0.5e+3", StrictJson.objectValue("""{"n":-0.5e+3,"s":"\u00e9\/"}""", 100).get("n").toString())
        // The cap counts UTF-8 bytes; the raw top-level device_access value has its own cap.
        refused { StrictJson.objectValue("""{"a":"é"}""", 9) }
        StrictJson.objectValue("""{"a":"é"}""", 10)
        // The third argument caps the raw top-level device_access text: {"a":"bb"} is 10
        // characters, so 9 refuses and 10 passes, and a nested device_access is not subject to it.
        refused { StrictJson.objectValue("""{"device_access":{"a":"bb"}}""", 100, 9) }
        StrictJson.objectValue("""{"device_access":{"a":"bb"},"b":{"device_access":"long value"}}""", 100, 10)
        // A top-level kind key is found even in cut-off text; a kind key nested inside an object
        // does not count.
        assertTrue(StrictJson.advertisesProvisioning("""{"x":1,"kind":"""))
        assertFalse(StrictJson.advertisesProvisioning("""{"a":{"kind":1}}"""))
    }

    @Test
    fun contractJsonFieldsTextIntegersAndOptionals() {
        val node = StrictJson.objectValue(
            """{"emoji":"😀😀","empty":"","n":9007199254740991,"big":9007199254740992,"neg":-1,"f":1.0,"e":1E3,"v":"yes","nul":null}""",
            4096,
        )
        // a is required and b optional: an unknown key or a missing required one is refused.
        ContractJson.fields(JSONObject("""{"a":1}"""), setOf("a"), setOf("b"))
        refused { ContractJson.fields(JSONObject("""{"a":1,"c":1}"""), setOf("a"), setOf("b")) }
        refused { ContractJson.fields(JSONObject("""{"b":1}"""), setOf("a"), setOf("b")) }
        // Length is counted in code points.
        assertEquals("😀😀", ContractJson.text(node, "emoji", maxLength = 2))
        refused { ContractJson.text(node, "emoji", maxLength = 1) }
        // Text must be non-empty by default; minLength = 0 allows an empty string.
        refused { ContractJson.text(node, "empty") }
        assertEquals("", ContractJson.text(node, "empty", minLength = 0))
        // A number is refused where text is expected.
        refused { ContractJson.text(node, "n") }
        // 9007199254740991 is 2^53 − 1 and is accepted; 2^53, in big, is refused.
        assertEquals(9_007_199_254_740_991L, ContractJson.integer(node, "n"))
        // A negative value, a whole number written with a fraction or exponent, and a string are
        // all refused as integers.
        listOf("big", "neg", "f", "e", "v").forEach { key -> refused { ContractJson.integer(node, key) } }
        // The third argument is a maximum, and n is far above 10.
        refused { ContractJson.integer(node, "n", 10) }
        // A missing visible key counts as visible; a non-boolean value is refused.
        assertTrue(ContractJson.visible(JSONObject()))
        refused { ContractJson.visible(JSONObject().put("visible", "yes")) }
        // optional returns null for a missing key, but an explicit JSON null is accepted only with
        // nullable = true.
        assertNull(ContractJson.optional(node, "missing"))
        assertNull(ContractJson.optional(node, "nul", nullable = true))
        refused { ContractJson.optional(node, "nul") }
        assertEquals("", ContractJson.optional(node, "empty", minLength = 0))
    }

    @Test
    fun base64AcceptsOneCanonicalEncoding() {
        assertEquals("ABC", String(BinaryEncoding.decodeBase64("QUJD")))
        // Padding is optional, and the standard and URL-safe alphabets both decode: -_8 and +/8=
        // give the same two bytes.
        assertEquals("AB", String(BinaryEncoding.decodeBase64("QUI=")))
        assertEquals("AB", String(BinaryEncoding.decodeBase64("QUI")))
        assertArrayEquals(byteArrayOf(-5, -1), BinaryEncoding.decodeBase64("-_8"))
        assertArrayEquals(byteArrayOf(-5, -1), BinaryEncoding.decodeBase64("+/8="))
        // QUJ and QR== leave non-zero unused bits, unlike QUI, whose last two bits are zero; the
        // other cases have wrong padding, padding in the middle, a space, or a single leftover
        // character.
        listOf("", "Q", "QUJ", "QR==", "QUJ==", "QUI==", "QU=I", "QU I").forEach { value ->
            assertThrows(IllegalArgumentException::class.java) { BinaryEncoding.decodeBase64(value) }
        }
    }

    @Test
    fun uiValidatorChecksReferencesBlockTypesAndValues() {
        val document = SubscriptionUIDocument.decode(UI_DOCUMENT)
        assertEquals("actionSheet", document.block("block03")?.type)
        assertEquals("page1", document.block("block04")!!.items[0].detailsPageId)
        assertEquals("https://example.org/a", document.block("block03")!!.buttons[0].action.url)
        assertEquals(listOf(5L, 10L), listOf(document.block("block06")!!.value, document.block("block06")!!.maximum))
        assertEquals("help", document.block("block05")!!.items.single().id)
        // Each pair breaks one rule with one replacement; the assertTrue below first proves the
        // text exists, so no case can pass by replacing nothing.
        listOf(
            "\"targetId\":\"block03\"" to "\"targetId\":\"block04\"", // openBlock must name an actionSheet
            "\"detailsPageId\":\"page1\"" to "\"detailsPageId\":\"page9\"", // and details a page
            "\"id\":\"block06\",\"type\":\"progress\"" to "\"id\":\"block02\",\"type\":\"progress\"", // block02 is a valueRow
            "\"id\":\"help\"" to "\"id\":\"info\"", // ids are unique in the whole document
            "\"type\":\"card\"" to "\"type\":\"banner\"",
            "\"value\":5" to "\"value\":11",
            "\"period\":\"month\"" to "\"period\":\"year\"",
            "https://example.org/a" to "http://example.org/a",
            "2024-02-29" to "2023-02-29",
            "\"schemaVersion\":1" to "\"schemaVersion\":2",
        ).forEach { (from, to) ->
            assertTrue(from, UI_DOCUMENT.contains(from))
            refused { SubscriptionUIDocument.decode(UI_DOCUMENT.replace(from, to)) }
        }
        // Fractional seconds and an offset without a colon are accepted; hour 24, offset hour 24,
        // offset minute 60 and a missing offset are not.
        assertTrue(SubscriptionUIDocument.validDate("2024-01-01T23:59:59.5+0530"))
        listOf("2024-01-01T24:00Z", "2024-01-01T00:00+24:00", "2024-01-01T00:00+05:60", "2024-01-01T00:00").forEach {
            assertFalse(it, SubscriptionUIDocument.validDate(it))
        }
    }

    @Test
    fun vlessProvisioningContract() {
        val available = VlessProvisioning.decode(provisioning())
        assertTrue(available.isAvailable)
        assertEquals("p", available.primary)
        // documentJSON decodes back to an equal value.
        assertEquals(available, VlessProvisioning.decode(available.documentJSON()))
        val restricted = VlessProvisioning.decode(
            """{"schemaVersion":1,"kind":"vless-failover","state":"restricted","reason":"traffic_limited","outbounds":[]}""",
        )
        // A restricted state with a reason decodes with an empty outbounds array and no failover.
        assertEquals(listOf(false, "[]", null), listOf(restricted.isAvailable, restricted.outbounds, restricted.failover))
        fun JSONObject.outbound(index: Int) = getJSONArray("outbounds").getJSONObject(index)
        fun JSONObject.failover() = getJSONObject("failover")
        // Each edit breaks one rule: a missing fourth outbound, a backup tag equal to p or to
        // direct, port 0, a slash in server, another flow or fingerprint, short_id abc, a larger
        // timeout, p among the backups, another selector, schema 2, or an unknown key.
        listOf<JSONObject.() -> Unit>(
            { put("state", "restricted") }, // outbounds without a reason
            { put("state", "restricted").put("reason", "not_allowed") }, // outbounds on a restricted state
            { put("reason", "not_allowed") },
            { getJSONArray("outbounds").remove(3) },
            { outbound(1).put("tag", "p") },
            { outbound(1).put("tag", "direct") },
            { outbound(0).put("server_port", 0) },
            { outbound(0).put("server", "a/b") },
            { outbound(0).put("flow", "other") },
            { outbound(0).getJSONObject("tls").getJSONObject("utls").put("fingerprint", "opera") },
            { outbound(0).getJSONObject("tls").getJSONObject("reality").put("short_id", "abc") },
            { failover().put("timeoutMilliseconds", 5001) },
            { failover().put("backups", JSONArray(listOf("b1", "b2", "p"))) },
            { failover().put("selector", "other") },
            { put("schemaVersion", 2) },
            { put("extra", 1) },
        ).forEach { edit -> refused { VlessProvisioning.decode(provisioning(edit)) } }
    }

    @Test
    fun snapshotCodecRoundTripAndSchemaOne() {
        val snapshot = Snapshot(
            source = "https://s.example/sub", updatedAt = 7, selectedMode = SelectedMode.VLESS,
            uiURL = "https://s.example/ui", uiToken = TOKEN, uiDocument = SubscriptionUIDocument.decode(UI_DOCUMENT),
            provisioning = VlessProvisioning.decode(provisioning()), selectionInitialized = true,
            selectedModeTitle = "Обычный ВПН", routingMode = RoutingMode.RUSSIA_INSIDE, warnings = listOf("w"),
        )
        val text = SnapshotCodec.encode(snapshot, "device")
        // Encoding always writes schema 2, and decoding with the same second argument gives back
        // an equal snapshot.
        assertEquals(2, JSONObject(text).getInt("schema"))
        assertEquals(snapshot, SnapshotCodec.decode(text, "device"))
        val legacy = """{"schema":1,"source":"https://s.example/sub","vless":null,"turn":null,"updatedAt":5,"selectedMode":"DIRECT"}"""
        // Schema 1 carries the base fields only and counts as an initialized selection; DIRECT is none.
        assertEquals(
            Snapshot(source = "https://s.example/sub", updatedAt = 5, selectionInitialized = true),
            SnapshotCodec.decode(legacy, "device"),
        )
        // Schema 1 refuses fields that only schema 2 carries, such as warnings.
        refused { SnapshotCodec.decode(legacy.replace("}", ",\"warnings\":[]}"), "device") }
        refused { SnapshotCodec.decode(text.replace("\"schema\":2", "\"schema\":3"), "device") }
        // Warnings must be strings.
        refused { SnapshotCodec.decode(text.replace("[\"w\"]", "[1]"), "device") }
        // selectionInitialized is required in schema 2.
        refused { SnapshotCodec.decode(text.replace("\"selectionInitialized\":true,", ""), "device") }
        // A 15-character token, a negative updatedAt and a source past 16 KiB are refused at
        // encode, not only at decode.
        refused { SnapshotCodec.encode(snapshot.copy(uiToken = "a".repeat(15)), "device") }
        refused { SnapshotCodec.encode(snapshot.copy(updatedAt = -1), "device") }
        refused { SnapshotCodec.encode(snapshot.copy(source = "https://s.example/" + "a".repeat(16 * 1024)), "device") }
        // A snapshot holds a plain VLESS config or provisioning, never both.
        refused { SnapshotCodec.encode(snapshot.copy(vless = "{}"), "device") }
    }

    @Test
    fun devicePolicyKeepsNewestRevisionAndDenialUntilAGrantCommits() {
        // stored is the policy's whole persisted state, shared with the policies built later in
        // this test.
        var stored: String? = null
        val policy = SubscriptionDevicePolicy({ "install" }, { stored }, { stored = it })
        val hwid = policy.hwid
        assertTrue(hwid.matches(Regex("[0-9a-f]{64}")))
        fun access(state: String, revision: Long) = SubscriptionDeviceAccess(hwid, state, revision)
        // The source key is trimmed, so " src " and "src" name the same entry.
        policy.record(" src ", access("device_revoked", 2))
        // An older revision never replaces the stored one; the same revision must say the same.
        assertEquals(access("device_revoked", 2), policy.record("src", access("allowed", 1)))
        refused { policy.record("src", access("not_allowed", 2)) }
        // An access for another device's hwid is refused, as is an unknown state.
        refused { policy.record("src", SubscriptionDeviceAccess("0".repeat(64), "allowed", 5)) }
        refused { policy.record("src", access("unknown", 5)) }
        // A newer grant is recorded but keeps the denial until a commit saves with that grant.
        assertEquals(access("allowed", 3), policy.record("src", access("allowed", 3)))
        assertEquals(access("device_revoked", 2), policy.denial("src"))
        // A commit without an access saves but keeps the denial.
        assertEquals("saved", policy.commit("src", null) { "saved" })
        assertNotNull(policy.denial("src"))
        val reloaded = SubscriptionDevicePolicy({ "other" }, { stored }, { stored = it })
        // hwid survives a reload, even though the new policy's first lambda returns other.
        assertEquals(hwid, reloaded.hwid)
        assertEquals(access("allowed", 3), reloaded.decision("src"))
        // Committing with the matching grant clears the denial, as seen inside the commit block.
        reloaded.commit("src", access("allowed", 3)) { assertNull(reloaded.denial("src")) }
        // A policy whose writer does nothing still reads the committed grant, so no denial
        // remains.
        assertNull(SubscriptionDevicePolicy({ "install" }, { stored }, {}).denial("src"))
        // Refresh attempts: elapsed time within one boot, wall time across boots or a clock regression.
        val at = SubscriptionRefreshAttempt(wallMillis = 10_000_000, elapsedMillis = 5_000, bootId = "a")
        // Within one boot, only elapsed time counts: from 5_000, 3_604_999 is not yet an hour even
        // with wall time far ahead, while 3_605_000 is.
        assertFalse(SubscriptionRefreshPolicy.isDue(at, at.copy(elapsedMillis = 3_604_999, wallMillis = 99_000_000)))
        assertTrue(SubscriptionRefreshPolicy.isDue(at, at.copy(elapsedMillis = 3_605_000)))
        // On another boot, wall time decides: 10_000_000 + 3_600_000 = 13_600_000 is due.
        assertTrue(SubscriptionRefreshPolicy.isDue(at, at.copy(bootId = "b", elapsedMillis = 0, wallMillis = 13_600_000)))
        // The same boot with elapsed 0, below 5_000, is a regression, so wall time decides, and
        // 13_599_999 is one millisecond short.
        assertFalse(SubscriptionRefreshPolicy.isDue(at, at.copy(elapsedMillis = 0, wallMillis = 13_599_999)))
        // On another boot, a wall time before the attempt is never due.
        assertFalse(SubscriptionRefreshPolicy.isDue(at, at.copy(bootId = "b", wallMillis = 0)))
    }
}
