package io.solrodex.android.vpn

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionUIDocument
import io.solrodex.android.data.VlessProvisioning
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VpnServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = ServerSocket(0)

    @Before
    fun reset() {
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
        // The outbounds point here: every TCP probe of the core finds the server up.
        thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().close() } }
    }

    @After
    fun close() {
        VpnController.service?.requestStop()
        runCatching { await { VpnController.service == null } }
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
        server.close()
    }

    @Test
    fun connectsPingsSwitchesRoutingAndDisconnects() {
        ProfileStore(context).save(snapshot(server.localPort))
        val service = connect()
        await { VpnController.state.value.phase == VpnPhase.CONNECTED }
        val connected = VpnController.state.value
        assertEquals(SelectedMode.VLESS, connected.mode)
        assertEquals("Обычный ВПН", connected.modeTitle)
        assertEquals(listOf("Сервер 1", "Сервер 2", "Сервер 3", "Сервер 4"), connected.runtimeServers.map { it.label })
        assertFalse(VpnController.isIdle())

        VpnController.testPing()
        await { VpnController.state.value.let { it.latencyMs != null && !it.pingLoading } }

        val core = service.commandServer
        VpnController.switchRouting(context, RoutingMode.RUSSIA_INSIDE)
        await { VpnController.state.value.phase == VpnPhase.CONNECTED && service.commandServer !== core }
        assertNotSame(core, service.commandServer)
        assertEquals(RoutingMode.RUSSIA_INSIDE, VpnController.state.value.routingMode)
        assertEquals(RoutingMode.RUSSIA_INSIDE, ProfileStore(context).load().routingMode)
        await { VpnController.logs.value.any { it.contains("sing-box started") } }

        VpnController.disconnect(context)
        await { VpnController.service == null }
        assertEquals(VpnPhase.DISCONNECTED, VpnController.state.value.phase)
        assertNull(VpnController.state.value.error)
        assertTrue(VpnController.isIdle())
    }

    @Test
    fun selectedModeMissingFromProfileEndsInError() {
        ProfileStore(context).save(snapshot(server.localPort).copy(selectedMode = SelectedMode.TURN))
        VpnController.connect(context)
        assertEquals(VpnPhase.ERROR, VpnController.state.value.phase)
        assertEquals("Выбранный режим недоступен. Выберите доступный режим подключения.", VpnController.state.value.error)
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun stopThatDoesNotFinishIn15SecondsEndsInError() {
        ProfileStore(context).save(snapshot(server.localPort))
        val service = connect()
        await { VpnController.state.value.phase == VpnPhase.CONNECTED }
        // A probe that never returns holds the lock that closing the core waits for.
        await { service.healthProbeLock.tryLock() }
        VpnController.disconnect(context)
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.SECONDS)
        assertEquals(VpnPhase.STOPPING, VpnController.state.value.phase)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(VpnPhase.ERROR, VpnController.state.value.phase)
        assertEquals("VPN не остановился за 15 секунд. Дождитесь освобождения ресурсов.", VpnController.state.value.error)
        assertFalse(service.desired)
        assertFalse(VpnController.isIdle())

        service.healthProbeLock.unlock()
        await { VpnController.service == null }
        assertEquals(VpnPhase.ERROR, VpnController.state.value.phase)
        assertTrue(VpnController.isIdle())
    }

    private fun connect(): SolroDexVpnService {
        VpnController.connect(context)
        val intent = checkNotNull(shadowOf(context).nextStartedService)
        return Robolectric.buildService(SolroDexVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    companion object {
        /** Runs the main looper until the condition holds; the service's work runs on IO threads meanwhile. */
        fun await(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < deadline) { "condition not reached" }
                Thread.sleep(10)
            }
        }

        private fun vless(tag: String, port: Int) = JSONObject()
            .put("type", "vless").put("tag", tag).put("server", "127.0.0.1").put("server_port", port)
            .put("uuid", "2f1c9a8e-6d3b-4c1e-9a7f-0b8e5d4c3a21")
            .put(
                "tls",
                JSONObject().put("enabled", true).put("server_name", "example.org")
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", JSONObject().put("enabled", true).put("public_key", "A".repeat(43)).put("short_id", "")),
            )

        /** A complete subscription whose VLESS comes from a provisioning of four servers at 127.0.0.1:port. */
        fun snapshot(port: Int): Snapshot {
            val tags = listOf("nl-1", "de-1", "fi-1", "se-1")
            val provisioning = JSONObject().put("schemaVersion", 1).put("kind", "vless-failover").put("state", "available")
                .put("outbounds", JSONArray(tags.map { vless(it, port) }))
                .put(
                    "failover",
                    JSONObject().put("selector", "vk-wg").put("primary", tags[0]).put("backups", JSONArray(tags.drop(1)))
                        .put("intervalMilliseconds", 10_000).put("timeoutMilliseconds", 5_000)
                        .put("failureThreshold", 2).put("recoveryThreshold", 3),
                )
            val item = { id: String, title: String ->
                JSONObject().put("id", id).put("title", title).put("text", "").put("state", "available").put("buttons", JSONArray())
            }
            val document = JSONObject().put("schemaVersion", 1).put("pages", JSONArray()).put(
                "blocks",
                JSONArray().put(
                    JSONObject().put("id", "block04").put("type", "selectionList")
                        .put("items", JSONArray().put(item("option01", "Обычный ВПН")).put(item("option02", "Обход БС"))),
                ),
            )
            return Snapshot(
                source = "https://subscription.example/sub/abcdefghijkl",
                updatedAt = 1,
                selectedMode = SelectedMode.VLESS,
                uiURL = "https://subscription.example/ui",
                uiDocument = SubscriptionUIDocument.decode(document.toString()),
                provisioning = VlessProvisioning.decode(provisioning.toString()),
                selectionInitialized = true,
            )
        }
    }
}
