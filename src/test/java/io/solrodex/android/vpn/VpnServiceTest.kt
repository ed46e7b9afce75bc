package io.solrodex.android.vpn

import android.app.Application
import android.net.TrafficStats
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionUIDocument
import io.solrodex.android.data.VlessProvisioning
import java.net.InetSocketAddress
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VpnServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    // The outbounds point here: every TCP probe of the core finds the server up.
    private val server = listen()

    @Before
    fun reset() {
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
    }

    @After
    fun close() {
        VpnController.service?.requestStop()
        // runCatching keeps a service that does not stop within await's 10 seconds from failing
        // teardown; the fields are cleared below regardless.
        runCatching { await { VpnController.service == null } }
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
        server.close()
    }

    @Test
    fun connectsPingsSwitchesRoutingAndDisconnects() {
        // connect reads the profile through ProfileStore, so it must be saved before connecting.
        ProfileStore(context).save(snapshot(server.localPort))
        val service = connect()
        await { VpnController.state.value.phase == VpnPhase.CONNECTED }
        val connected = VpnController.state.value
        assertEquals(SelectedMode.VLESS, connected.mode)
        assertEquals("Обычный ВПН", connected.modeTitle)
        assertEquals(listOf("Сервер 1", "Сервер 2", "Сервер 3", "Сервер 4"), connected.runtimeServers.map { it.label })
        // isIdle stays false while a service instance is registered.
        assertFalse(VpnController.isIdle())

        VpnController.testPing()
        await { VpnController.state.value.let { it.latencyMs != null && !it.pingLoading } }

        val core = service.commandServer
        // Switching routing rebuilds the core, so the test waits for CONNECTED together with a
        // different commandServer instance, and the mode is also saved to the profile.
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
        // The snapshot's provisioning only offers VLESS, so choosing TURN fails before any service
        // is started.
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
        // After 14 seconds of looper time the stop is still pending; one more second crosses the
        // 15-second limit and turns the phase into ERROR.
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.SECONDS)
        assertEquals(VpnPhase.STOPPING, VpnController.state.value.phase)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(VpnPhase.ERROR, VpnController.state.value.phase)
        assertEquals("VPN не остановился за 15 секунд. Дождитесь освобождения ресурсов.", VpnController.state.value.error)
        assertFalse(service.desired)
        // The service object still exists while the lock is held, so the controller is not idle
        // despite the ERROR phase.
        assertFalse(VpnController.isIdle())

        // Releasing the lock lets closing the core finish; the service then unregisters itself,
        // and the ERROR phase stays.
        service.healthProbeLock.unlock()
        await { VpnController.service == null }
        assertEquals(VpnPhase.ERROR, VpnController.state.value.phase)
        assertTrue(VpnController.isIdle())
    }

    @Test
    fun failoverMovesToTheFirstHealthyBackupAndBackToThePrimary() {
        // Each server gets its own listener; snapshot maps the ports in tag order, so nl-1 is the
        // primary and de-1, fi-1 and se-1 are backups.
        val backups = List(3) { listen() }
        var primary = listen()
        val port = primary.localPort
        ProfileStore(context).save(snapshot(port, *backups.map { it.localPort }.toIntArray()))
        connect()
        // Waits until the probes have found every server up and the selection is on the primary.
        await { VpnController.state.value.runtimeServers.all { it.reachable } && VpnController.state.value.selectedOutbound == "nl-1" }

        primary.close()
        // Each ping probes the group; the second failed probe of the primary moves the selection.
        await { VpnController.testPing(); VpnController.state.value.selectedOutbound == "de-1" }
        assertEquals(listOf("down", "up", "up", "up"), VpnController.state.value.runtimeServers.map { it.health })
        await { VpnController.logs.value.any { it.contains("[VPN] Переключение сервера: Сервер 1 → Сервер 2") } }

        // reuseAddress lets the port that was just closed be bound again; with a recoveryThreshold
        // of 3, several pings pass before the selection returns to nl-1.
        primary = listen(port)
        await { VpnController.testPing(); VpnController.state.value.selectedOutbound == "nl-1" }
        (backups + primary).forEach(ServerSocket::close)
        // With every listener closed, the probes find all four servers down.
        await { VpnController.testPing(); VpnController.state.value.allDown }
    }

    @Test
    @Config(shadows = [UidTraffic::class])
    fun trafficCountsFromTheConnectionWithPerSecondSpeeds() {
        // The pair is (tx, rx). With the start at 1000/5000, the reading 1300/5700 gives totals
        // 300/700 and speeds 300/700; the next reading 1500/5900 gives totals 500/900 and speeds
        // 200/200, the change since the previous tick.
        UidTraffic.counters = 1_000L to 5_000L
        ProfileStore(context).save(snapshot(server.localPort))
        connect()
        // The failover rows are published at each tick after the loop read its starting counters.
        await { VpnController.state.value.failoverUpdatedAt > 0 }
        UidTraffic.counters = 1_300L to 5_700L
        await { VpnController.state.value.run { txBytes == 300L && rxBytes == 700L && txSpeed == 300L && rxSpeed == 700L } }
        UidTraffic.counters = 1_500L to 5_900L
        await { VpnController.state.value.run { txBytes == 500L && rxBytes == 900L && txSpeed == 200L && rxSpeed == 200L } }
    }

    private fun connect(): SolroDexVpnService {
        VpnController.connect(context)
        // nextStartedService is the intent VpnController.connect passed to startService;
        // checkNotNull fails the test if none was started.
        val intent = checkNotNull(shadowOf(context).nextStartedService)
        // startCommand(0, 1) delivers that intent as onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(SolroDexVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The phone's per-uid traffic counters (Robolectric reports them unsupported); the test sets them. */
    @Implements(TrafficStats::class)
    class UidTraffic {
        companion object {
            /**
             * Volatile because the test thread writes the pair while the service's threads read
             * it.
             */
            @Volatile var counters = 0L to 0L

            @JvmStatic @Implementation
            fun getUidTxBytes(uid: Int): Long = counters.first

            @JvmStatic @Implementation
            fun getUidRxBytes(uid: Int): Long = counters.second
        }
    }

    companion object {
        /** A TCP listener on 127.0.0.1 that accepts and closes every connection. */
        fun listen(port: Int = 0): ServerSocket = ServerSocket().apply {
            // Allows listen(port) to rebind a port that was closed moments earlier.
            reuseAddress = true
            bind(InetSocketAddress("127.0.0.1", port))
            // Each accepted connection is closed at once; after close(), accept throws,
            // runCatching swallows the error, and the loop ends because isClosed is now true.
            thread(isDaemon = true) { while (!isClosed) runCatching { accept().close() } }
        }

        /** Runs the main looper until the condition holds; the service's work runs on IO threads meanwhile. */
        fun await(condition: () -> Boolean) {
            // A 10-second wall-clock limit; each pass idles the main looper, tests the condition,
            // and sleeps 10 ms before trying again.
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < deadline) { "condition not reached" }
                Thread.sleep(10)
            }
        }

        /**
         * A VLESS outbound with uTLS and reality; its 43-character public key is the value the
         * redaction test expects to be hidden.
         */
        private fun vless(tag: String, port: Int) = JSONObject()
            .put("type", "vless").put("tag", tag).put("server", "127.0.0.1").put("server_port", port)
            .put("uuid", "2f1c9a8e-6d3b-4c1e-9a7f-0b8e5d4c3a21")
            .put(
                "tls",
                JSONObject().put("enabled", true).put("server_name", "example.org")
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", JSONObject().put("enabled", true).put("public_key", "A".repeat(43)).put("short_id", "")),
            )

        /** A complete subscription whose VLESS comes from a provisioning of four servers at 127.0.0.1 (one port for all, or one each). */
        fun snapshot(vararg ports: Int): Snapshot {
            // getOrElse falls back to ports[0], so one port serves all four tags, while four ports
            // give each tag its own; with no ports at all, ports[0] throws.
            val tags = listOf("nl-1", "de-1", "fi-1", "se-1")
            // Failover on the primary nl-1 with the other three tags as backups, a 10 s probe
            // interval, a 5 s timeout, 2 failures to switch away and 3 successes to come back.
            val provisioning = JSONObject().put("schemaVersion", 1).put("kind", "vless-failover").put("state", "available")
                .put("outbounds", JSONArray(tags.mapIndexed { index, tag -> vless(tag, ports.getOrElse(index) { ports[0] }) }))
                .put(
                    "failover",
                    JSONObject().put("selector", "vk-wg").put("primary", tags[0]).put("backups", JSONArray(tags.drop(1)))
                        .put("intervalMilliseconds", 10_000).put("timeoutMilliseconds", 5_000)
                        .put("failureThreshold", 2).put("recoveryThreshold", 3),
                )
            val item = { id: String, title: String ->
                JSONObject().put("id", id).put("title", title).put("text", "").put("state", "available").put("buttons", JSONArray())
            }
            // One selectionList block with two options; "Обычный ВПН" is the title reported as
            // modeTitle for the VLESS mode.
            val document = JSONObject().put("schemaVersion", 1).put("pages", JSONArray()).put(
                "blocks",
                JSONArray().put(
                    JSONObject().put("id", "block04").put("type", "selectionList")
                        .put("items", JSONArray().put(item("option01", "Обычный ВПН")).put(item("option02", "Обход БС"))),
                ),
            )
            // updatedAt = 1 is the value the admission in VpnRulesTest must match, and the
            // source's last path segment is the token that diagnostics redacts.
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
