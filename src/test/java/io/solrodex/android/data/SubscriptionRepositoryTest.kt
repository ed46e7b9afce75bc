/*
 * Exercises SubscriptionRepository and ProfileStore against a local HTTPS MockWebServer whose
 * routes map is rebuilt for each test. serve() installs the three endpoints a replacement fetches
 * in order: the manifest at /sub, then the sing-box config and the UI document it points to. A
 * test can swap any route to inject a 404, an oversized body, a stall or an altered manifest. Each
 * test then checks the requests the server recorded, the sealed snapshot file under
 * noBackupFilesDir and what a fresh load returns. Failed replacements must leave the previous
 * snapshot in place, and access denials reported by the repository are collected in denied.
 */
package io.solrodex.android.data

import android.app.Application
import android.os.Looper
import io.solrodex.android.testing.LocalHttps
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionRepositoryTest {
    /**
     * Path-to-response factories that the dispatcher reads on every request, so a test can replace
     * one route between calls; an unmapped path gets 404.
     */
    private val routes = HashMap<String, () -> MockResponse>()
    /**
     * Every source the repository passes to onAccessDenied, in call order.
     */
    private val denied = ArrayList<String>()
    private val server: MockWebServer = LocalHttps.server()
    /**
     * The subscription link shares host and port with the UI and config URLs the manifest names;
     * the host check in transportRefusalsKeepThePreviousSnapshot relies on this.
     */
    private val source = "https://localhost:${server.port}/sub"
    /**
     * Recomputed on each read: the folder where the store's sealed snapshot.aesgcm file is read
     * back.
     */
    private val directory get() = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "solrodex-profile")
    private lateinit var store: ProfileStore
    private lateinit var repository: SubscriptionRepository

    @Before
    fun start() {
        // Looks the route up at request time rather than at setup, so a later serve call takes
        // effect on the next fetch.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        store = ProfileStore(RuntimeEnvironment.getApplication())
        repository = SubscriptionRepository(store, onAccessDenied = { denied += it })
        // Default routes are installed before every test, so each test starts from a working
        // subscription.
        serve()
    }

    @After
    fun stop() = server.shutdown()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Replaces all three routes at once; the manifest is serialized on each request, and ui
     * defaults to the fixed UI document.
     */
    private fun serve(manifest: JSONObject = manifest(), ui: () -> MockResponse = { json(UI_DOCUMENT) }) {
        // The manifest reply carries X-Subscription-Native: 1 alongside its JSON.
        routes["/sub"] = { json(manifest.toString()).setHeader("X-Subscription-Native", "1") }
        routes["/vless"] = { json("""{"type":"vless","server":"vpn.example","server_port":443,"uuid":"123e4567-e89b-12d3-a456-426614174000"}""") }
        routes["/ui"] = ui
    }

    /**
     * Builds the manifest with UI URL, token, sing-box URL and TURN link; with access set, e.g.
     * manifest("device_limit_reached"), it adds a device_access block bound to this store's
     * subscriptionHwid at revision 3.
     */
    private fun manifest(access: String? = null): JSONObject = JSONObject()
        .put("ui_url", "https://localhost:${server.port}/ui")
        .put("ui_token", TOKEN)
        .put("sing_box_url", "https://localhost:${server.port}/vless")
        .put("vk_turn_link", "turn-link")
        .apply {
            if (access != null) put(
                "device_access",
                JSONObject().put("schemaVersion", 1).put("hwid", store.subscriptionHwid).put("state", access).put("revision", 3),
            )
        }

    @Test
    fun importStoresTheSnapshotEncryptedWithItsDocument() {
        val result = runBlocking { repository.replace(source) }
        // The hidden strings of ConfigurationParser refuse both configurations: warnings, no mode.
        assertEquals(
            listOf("Конфигурация VLESS некорректна. Режим недоступен.", "Ссылка VK TURN некорректна. Режим недоступен."),
            result.warnings,
        )
        // Requests are taken in arrival order: manifest first, then the config, then the UI
        // document.
        val (manifestRequest, configRequest, uiRequest) = List(3) { server.takeRequest() }
        assertEquals(store.subscriptionHwid, manifestRequest.getHeader("x-hwid"))
        // Only the follow-up fetches carry the manifest's ui_token as a bearer credential; the
        // manifest request identifies the device by x-hwid instead.
        assertNull(manifestRequest.getHeader("Authorization"))
        assertEquals("Bearer $TOKEN", configRequest.getHeader("Authorization"))
        assertEquals("Bearer $TOKEN", uiRequest.getHeader("Authorization"))
        // ISO-8859-1 maps each byte to exactly one char, so the raw file can be searched for
        // plaintext.
        val sealed = File(directory, "snapshot.aesgcm").readBytes().toString(Charsets.ISO_8859_1)
        // The file must begin with the WLSP1 marker, and neither the selection id nor the token
        // may appear in clear.
        assertTrue(sealed.startsWith("WLSP1"))
        assertFalse(sealed.contains("option02") || sealed.contains(TOKEN))
        // A second ProfileStore reads the file afresh, so the snapshot has to survive outside the
        // instance that wrote it.
        val loaded = ProfileStore(RuntimeEnvironment.getApplication()).load()
        assertEquals(listOf(source, "https://localhost:${server.port}/ui", TOKEN), listOf(loaded.source, loaded.uiURL, loaded.uiToken))
        assertEquals(SubscriptionUIDocument.decode(UI_DOCUMENT), loaded.uiDocument)
        // The snapshot is complete and initialized, but no mode is selected because the warnings
        // refused both, so TURN cannot be chosen.
        assertTrue(loaded.isComplete && loaded.selectionInitialized)
        assertNull(loaded.selectedMode)
        refused { store.selectMode(SelectedMode.TURN) }
    }

    @Test
    fun automaticRefreshWaitsAnHourWhileAManualOneRunsAtOnce() = runBlocking {
        repository.replace(source)
        // Right after replace, an automatic refresh returns null and sends nothing, while a manual
        // one refetches all three resources (3 -> 6).
        assertNull(repository.refresh(source, automatic = true))
        assertEquals(3, server.requestCount)
        assertNotNull(repository.refresh(source, automatic = false))
        assertEquals(6, server.requestCount)
        // Advancing the main looper clock 59 minutes past the manual refresh is not enough; one
        // more minute reaches the hour and the automatic refresh fetches (6 -> 9), so the hour
        // counts from the latest fetch, manual ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        assertNull(repository.refresh(source, automatic = true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertNotNull(repository.refresh(source, automatic = true))
        assertEquals(9, server.requestCount)
    }

    @Test
    fun deviceAccessDenialRestrictsTurnAndOutlivesAReset() = runBlocking {
        serve(manifest(access = "device_limit_reached"))
        repository.replace(source)
        // The repository reports the denial once, naming the subscription source.
        assertEquals(listOf(source), denied)
        // The denial rewrites option02 of block04 in the stored UI document: its state, a
        // device-limit stateText and the restriction code.
        val option = store.load().uiDocument!!.block("block04")!!.items.single { it.id == "option02" }
        assertEquals(
            listOf("restricted", "Лимит устройств исчерпан", "device_limit_reached"),
            listOf(option.state, option.stateText, option.accessRestriction),
        )
        // Reset clears the snapshot and refresh attempts, keeps the device id and access decisions.
        val identity = store.deviceId to store.subscriptionHwid
        repository.clear()
        // After clear the store loads an empty Snapshot, yet the identity pair and the TURN denial
        // for this source remain.
        assertEquals(Snapshot(), store.load())
        assertEquals(identity, store.deviceId to store.subscriptionHwid)
        assertTrue(store.isTurnAccessDenied(source))
        // With refresh attempts cleared, an automatic refresh fetches at once instead of waiting
        // an hour.
        assertNotNull(repository.refresh(source, automatic = true))
    }

    @Test
    fun transportRefusalsKeepThePreviousSnapshot() {
        // The snapshot that every refused replacement must leave untouched.
        val first = runBlocking { repository.replace(source) }.snapshot
        // Applies setup, expects replace to throw a ProfileException whose message starts with
        // message, then checks that the store still holds first; setups accumulate, so a later
        // case must restore any route an earlier one removed.
        fun refusedWith(message: String, setup: () -> Unit) {
            setup()
            val error = assertThrows(ProfileException::class.java) { runBlocking { repository.replace(source) } }
            assertTrue(error.message, error.message!!.startsWith(message))
            assertEquals(first, store.load())
        }
        // With /ui gone, the dispatcher answers 404.
        refusedWith("Сервер подписки вернул HTTP 404") { routes.remove("/ui") }
        // Size caps: the UI document may hold 1 MiB, on the wire and once unpacked.
        refusedWith("Ответ сервера превышает допустимый размер") { serve { json(" ".repeat(1_048_577)) } }
        refusedWith("Ответ сервера превышает допустимый размер") {
            // 1_048_577 spaces gzip into a small body, so the wire size stays under the cap and
            // only the unpacked length trips it.
            val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(ByteArray(1_048_577) { 32 }) } }
            serve { MockResponse().setHeader("Content-Encoding", "gzip").setBody(Buffer().write(packed.toByteArray())) }
        }
        refusedWith("Ответ сервера превышает допустимый размер") {
            // A chunked body in 65_536-byte pieces has no Content-Length, so the cap must be
            // enforced while reading the stream.
            serve { json(UI_DOCUMENT).apply { setChunkedBody(" ".repeat(1_048_577), 65_536) } }
        }
        refusedWith("Адрес конфигурации и оформления должен принадлежать серверу подписки") {
            serve(manifest().put("ui_url", "https://127.0.0.1:${server.port}/ui"))
        }
        // A ui_token given as JSON null counts as missing.
        refusedWith("В ответе подписки отсутствует token оформления") { serve(manifest().put("ui_token", JSONObject.NULL)) }
        // Provisioning passes its own contract, but each outbound then meets the hidden strings.
        refusedWith("Нужен JSON с одним VLESS-сервером") {
            // serve restores the default routes, then only the config route is switched to
            // provisioning().
            serve()
            routes["/vless"] = { json(provisioning()) }
        }
    }

    @Test
    fun cancelUpdateStopsARunningReplacement() = runBlocking {
        val first = repository.replace(source).snapshot
        // The UI route now never answers, so a replacement blocks on its last fetch.
        serve { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        // Drains the three requests of the first replace so that the loop below sees only the new
        // replacement's requests.
        repeat(3) { server.takeRequest() }
        val job = launch(Dispatchers.IO) { repository.replace(source) }
        // Waits until the UI request arrives, so cancelUpdate hits a replacement blocked
        // mid-fetch; takeRequest returns null after 10 seconds, and the !! then fails the test.
        while (server.takeRequest(10, TimeUnit.SECONDS)!!.path != "/ui") Unit
        repository.cancelUpdate()
        job.join()
        assertTrue(job.isCancelled)
        assertEquals(first, store.load())
    }

    @Test
    fun storeSelectsOnlyAvailableModesAndRefusesACorruptFile() {
        // Stores a snapshot directly, without the network, with a decoded UI document and VLESS
        // provisioning.
        store.save(
            Snapshot(
                source = source, uiURL = "https://localhost/ui", uiDocument = SubscriptionUIDocument.decode(UI_DOCUMENT),
                provisioning = VlessProvisioning.decode(provisioning()),
            ),
        )
        // Only the mode backed by provisioning can be selected: TURN is refused, VLESS is
        // accepted, and its title is recorded.
        refused { store.selectMode(SelectedMode.TURN) }
        store.selectMode(SelectedMode.VLESS)
        val chosen = store.load()
        assertEquals(SelectedMode.VLESS, store.selectedMode())
        assertEquals(true to "Обычный ВПН", chosen.selectionInitialized to chosen.selectedModeTitle)
        // Overwriting the sealed file with 40 zero bytes makes load refuse it rather than return a
        // snapshot.
        File(directory, "snapshot.aesgcm").writeBytes(ByteArray(40))
        refused { store.load() }
        // mutate(true) with an identity transform still succeeds on the corrupt file and yields an
        // empty Snapshot.
        assertEquals(Snapshot(), store.mutate(true) { it })
    }
}
