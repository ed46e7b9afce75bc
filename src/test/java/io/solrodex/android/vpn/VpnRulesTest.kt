/*
 * Checks the VPN's rule-level pieces one at a time under Robolectric: connection admission and
 * application reset in VpnController, who may publish failover changes, the freshness and
 * health-probe loops that rewrite the shared state, diagnostics redaction and file limits, the
 * diagnostic archive's sessions and epochs, and subscription link and server label rules.
 * VpnController is a process-wide object, so tests set a scene by writing its mutableState
 * directly, and resetController puts it back after each test. Coroutine loops run under runTest's
 * virtual clock, where advanceTimeBy decides how many ticks run, while the readings' ages are
 * measured against Robolectric's SystemClock, which that virtual clock does not move.
 */
package io.solrodex.android.vpn

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import io.nekohasekai.libbox.Libbox
import io.solrodex.android.data.SelectedMode
import io.solrodex.android.subscriptionLink
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VpnRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared fixture data only; the tests here read its source, mode, outbounds and updatedAt, and
     * none of them connects to it.
     */
    private val snapshot = VpnServiceTest.snapshot(443)

    @After
    fun resetController() {
        // VpnController keeps its fields across tests, so they are cleared here to let the next
        // test start idle.
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
    }

    @Test
    fun admissionResetAndRevocationRules() {
        // The fields are source, mode, updatedAt and reset generation; the updatedAt of 1 equals
        // the snapshot's, and the second argument of matches is the current reset generation.
        val admission = ConnectionAdmission(snapshot.source, SelectedMode.VLESS, 1, 0)
        assertTrue(admission.matches(snapshot, 0))
        assertFalse(admission.matches(snapshot, 1))
        assertFalse(admission.copy(updatedAt = 2).matches(snapshot, 0))
        assertFalse(admission.copy(mode = SelectedMode.TURN).matches(snapshot, 0))
        // An all-null admission is refused even against an all-null snapshot, so a missing source
        // or mode never counts as a match.
        assertFalse(ConnectionAdmission(null, null, 0, 0).matches(snapshot.copy(source = null, selectedMode = null, updatedAt = 0), 0))

        VpnController.mutableState.value = VpnUiState()
        val generation = VpnController.applicationResetGeneration
        // Only the first caller gets true; a second begin while a reset is still running returns
        // false.
        assertTrue(VpnController.beginApplicationReset())
        assertFalse(VpnController.beginApplicationReset())
        // Neither this connect, made during the reset, nor the stale one below starts the service,
        // as the assertNull on nextStartedService shows.
        VpnController.connect(context)
        VpnController.endApplicationReset()
        // Each completed reset moves the generation on by exactly one.
        assertEquals(generation + 1, VpnController.applicationResetGeneration)
        // An admission issued before the reset is refused afterwards.
        VpnController.connect(context, admission.copy(resetGeneration = generation))
        assertEquals(VpnPhase.DISCONNECTED, VpnController.state.value.phase)
        assertNull(shadowOf(context).nextStartedService)

        // Whitespace around the first link is ignored, the mode must be TURN, and a null second
        // link never matches.
        assertTrue(matchesTurnRevocation(" https://a.example/s ", "https://a.example/s", SelectedMode.TURN))
        assertFalse(matchesTurnRevocation("https://a.example/s", "https://a.example/s", SelectedMode.VLESS))
        assertFalse(matchesTurnRevocation("https://a.example/s", null, SelectedMode.TURN))
    }

    @Test
    fun failoverPublisherKeepsToOneConnectionAndGeneration() {
        val flow = MutableStateFlow(VpnUiState(phase = VpnPhase.CONNECTED, generation = 5))
        val publisher = FailoverPublisher(Any())
        val server = Any()
        val transitions = mutableListOf<String?>()
        // Sends the owner, the token, the native generation, a current-ness check, an update that
        // sets selectedOutbound to tag, and a callback that records each published outbound.
        fun publish(owner: Any, token: Long, generation: Long, current: Boolean, tag: String) =
            publisher.publish(flow, owner, token, generation, { current }, { it.copy(selectedOutbound = tag) }) { _, next ->
                transitions += next.selectedOutbound
            }

        // The first accepted report fixes the owner, the token 5 and the generation 1; later
        // reports must match all three.
        assertTrue(publish(server, 5, 1, true, "a"))
        assertTrue(publish(server, 5, 1, true, "b"))
        assertEquals(listOf("a", "b"), transitions)
        // The same server in the same epoch reporting another native generation is refused.
        assertFalse(publish(server, 5, 2, true, "c"))
        // A token other than the accepted 5 is refused.
        assertFalse(publish(server, 6, 1, true, "c"))
        // A new owner whose current check returns false is refused.
        assertFalse(publish(Any(), 5, 2, false, "c"))
        flow.value = flow.value.copy(phase = VpnPhase.RECONNECTING)
        // Once the phase is RECONNECTING, a new owner is refused even when its check returns true.
        assertFalse(publish(Any(), 5, 2, true, "c"))
        // Refused publishes leave the flow untouched, so the last accepted value "b" stays.
        assertEquals("b", flow.value.selectedOutbound)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun freshnessDecaysStaleReadings() = runTest {
        // epoch is the service's counter; runFreshness keeps running only while it still equals
        // the token taken here, and the later increment ends the loop.
        val service = Robolectric.buildService(SolroDexVpnService::class.java).create().get()
        val token = service.epoch.incrementAndGet()
        // Moves Robolectric's clock on by a minute, so that subtracting up to 25 seconds from
        // elapsedRealtime stays positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val now = SystemClock.elapsedRealtime()
        val up = RuntimeServerRow("Сервер 1", true, "up")
        // Ages at setup: transport health 25 s, failover rows 6 s, PSS 10 s, core heap 6 s, while
        // RSS is fresh.
        VpnController.mutableState.value = VpnUiState(
            phase = VpnPhase.CONNECTED, generation = token, transportHealth = "down", transportHealthCheckedAt = now - 25_000,
            failoverUpdatedAt = now - 6_000, allDown = true, primaryHealth = "down", runtimeServers = listOf(up, up),
            rssBytes = 10, rssUpdatedAt = now, pssBytes = 20, pssUpdatedAt = now - 10_000,
            coreHeapBytes = 30, coreHeapUpdatedAt = now - 6_000,
        )
        val job = launch { runFreshness(token, service) }
        // One tick later, health fields and failover rows that are 6 s old or more fall back to
        // unknown, to label-only rows and to allDown false; PSS at 10 s keeps its 20, but the core
        // heap at 6 s drops to 0, so each reading has its own age limit.
        advanceTimeBy(1_001)
        VpnController.state.value.let {
            assertEquals("unknown", it.transportHealth)
            assertEquals(listOf(RuntimeServerRow("Сервер 1"), RuntimeServerRow("Сервер 1")), it.runtimeServers)
            assertFalse(it.allDown)
            assertEquals("unknown", it.primaryHealth)
            assertEquals(listOf(10L, 20L, 0L), listOf(it.rssBytes, it.pssBytes, it.coreHeapBytes))
        }
        // The same kinds of reading written fresh (health 1 s old, failover rows just now) must
        // survive the next tick unchanged.
        VpnController.mutableState.value = VpnUiState(
            phase = VpnPhase.CONNECTED, generation = token, transportHealth = "down", transportHealthCheckedAt = now - 1_000,
            failoverUpdatedAt = now, allDown = true, runtimeServers = listOf(up), rssUpdatedAt = now, pssUpdatedAt = now,
        )
        advanceTimeBy(1_000)
        assertEquals("down", VpnController.state.value.transportHealth)
        assertTrue(VpnController.state.value.allDown)
        assertEquals(listOf(up), VpnController.state.value.runtimeServers)
        service.epoch.incrementAndGet()
        advanceTimeBy(1_000)
        // After the epoch moved past token, one more tick makes the loop return.
        assertTrue(job.isCompleted)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun probeOfALoneServerShowsWhatItFound() = runTest {
        val service = Robolectric.buildService(SolroDexVpnService::class.java).create().get()
        val token = service.epoch.incrementAndGet()
        // The service is marked as wanting the tunnel, so the probe has a session to report on.
        service.desired = true
        // A core whose service never started: every probe of it fails.
        service.commandServer = Libbox.newCommandServer(PhysicalResolver({ null }) { true })
        val down = RuntimeServerRow("Сервер 1", false, "down")
        val connected = VpnUiState(phase = VpnPhase.CONNECTED, generation = token, runtimeServers = listOf(down))
        VpnController.mutableState.value = connected
        // The test takes healthProbeLock first so the probe cannot complete its check until the
        // lock is released.
        service.healthProbeLock.lock()
        val job = launch { runHealthProbe(token, service) }
        runCurrent()
        // While the next probe waits, the last one's failure stays shown.
        assertEquals(listOf(down), VpnController.state.value.runtimeServers)
        service.healthProbeLock.unlock()
        runCurrent()
        // Once it runs, the failed probe keeps the row down and also sets transportHealth to
        // "down".
        assertEquals(listOf(down), VpnController.state.value.runtimeServers)
        assertEquals("down", VpnController.state.value.transportHealth)
        job.cancel()
        // A healthy result with null as the second argument marks the lone row reachable and
        // leaves its health text empty.
        assertEquals(
            listOf(RuntimeServerRow("Сервер 1", true, "")),
            connected.withProbeResult(token, null, healthy = true, checkedAt = 1).runtimeServers,
        )
    }

    @Test
    fun diagnosticsRedactsSecretsAndBoundsItsFiles() {
        val directory = File(context.filesDir, "diagnostics-test")
        directory.mkdirs()
        // Four existing empty .csv files; after start, three .csv files remain, counting any that
        // start itself creates.
        repeat(4) { File(directory, "vpn-100000000000$it.csv").writeText("") }
        // The first lambda supplies the 64-character value tested at the hwid line below, and the
        // second is a clock fixed at 0.
        val diagnostics = Diagnostics(directory, { "a".repeat(64) }, { 0L })
        diagnostics.start(snapshot)
        assertEquals(3, directory.listFiles { file -> file.extension == "csv" }!!.size)

        // abcdefghijkl is the last path segment of the snapshot's source link.
        assertEquals("token [скрыто]", diagnostics.redact("token abcdefghijkl"))
        assertEquals("hwid [скрыто]", diagnostics.redact("hwid ${"a".repeat(64)}"))
        // 43 uppercase A's is the same value as the reality public_key in the snapshot's
        // outbounds.
        assertEquals("reality [скрыто]", diagnostics.redact("reality ${"A".repeat(43)}"))
        // Links, password assignments, UUID-shaped ids and 43-character keys ending in = each get
        // their own replacement, and the other words are kept.
        assertEquals(
            "url [ссылка скрыта] password=[скрыто] id [идентификатор скрыт] key [ключ скрыт]",
            diagnostics.redact("url https://other.example/x?y=1 password: hunter2 id 0b8e5d4c-3a21-4c1e-9a7f-2f1c9a8e6d3b key ${"k".repeat(43)}="),
        )
        // A line beginning with an [Interface] section is replaced as a whole with a fixed notice.
        assertEquals("[TURN] Служебные параметры подключения скрыты", diagnostics.redact("[Interface] Address = 10.0.0.2"))
        // Redacted output is cut to 4096 characters.
        assertEquals(4_096, diagnostics.redact("z".repeat(5_000)).length)

        repeat(1_001) { diagnostics.log("line $it " + "x".repeat(600)) }
        diagnostics.publishLogs()
        assertEquals(1_000, VpnController.logs.value.size)
        assertTrue(VpnController.logs.value.first().startsWith("line 1 "))
        // vpn.log restarts at 512 KiB instead of growing.
        assertTrue(File(directory, "vpn.log").length() in 1..512L * 1024)
        diagnostics.finish()
    }

    @Test
    fun archiveTokensEpochsAndLimits() {
        val directory = File(context.filesDir, "archive-test")
        var now = 0L
        // The clock reads the mutable now, and the last lambda is the redactor, which the archive
        // applies to text it writes.
        val archive = DiagnosticArchive(File(directory, "archive"), directory, File(directory, "exports"), { now }) {
            it.replace("secret", "[x]")
        }
        val first = archive.beginSession()
        archive.appendApp(first, "hello secret")
        val second = archive.beginSession()
        // first is no longer the current session once second has begun, so this line is dropped.
        archive.appendApp(first, "stale line")
        archive.finishSession(second, false, "boom")
        // Finishing a session also ends it as the current one, so second is no longer current
        // afterwards.
        assertFalse(archive.isCurrent(second))
        archive.read().let {
            assertTrue(it.contains("hello [x]"))
            assertFalse(it.contains("stale line"))
            assertTrue(it.contains("unexpected disconnect: boom"))
        }

        val third = archive.beginSession()
        // 100 lines of about 505 bytes, roughly 50 KB, overflow the 32 KiB file, so the oldest
        // lines are cut and the newest kept.
        repeat(100) { archive.appendApp(third, "%04d ".format(it) + "y".repeat(500)) }
        File(directory, "archive/app-0.txt").let {
            assertTrue(it.length() <= 32 * 1024)
            assertTrue(it.readText().contains("0099 "))
            assertFalse(it.readText().contains("0000 "))
        }
        // Moves the clock on one hour per append; 50 distinct hours leave only 48 app- files.
        repeat(50) {
            now = it * 3_600_000L
            archive.appendApp(third, "hour $it")
        }
        assertEquals(48, File(directory, "archive").listFiles { file -> file.name.startsWith("app-") }!!.size)

        val appEpoch = archive.beginAppReset()
        // The reset clears the archive, keeps the app epoch it was begun with, and moves the
        // session epoch one past third.
        archive.reset(appEpoch)
        assertEquals(appEpoch, archive.currentAppEpoch())
        assertEquals(third + 1, archive.currentEpoch())
        assertEquals("", archive.read())
        // An event tagged with an older app epoch is dropped, so the archive stays empty.
        archive.recordAppEvent(appEpoch - 1, AppDiagnosticEvent.APP_STARTED)
        assertEquals("", archive.read())
        // A negative stored epoch makes currentAppEpoch throw IOException rather than treat the
        // value as zero.
        File(directory, "archive/app-epoch").writeText("-1")
        assertThrows(IOException::class.java) { archive.currentAppEpoch() }
    }

    @Test
    fun subscriptionLinkAndServerLabelRules() {
        // The url parameter is percent-decoded, but a literal + stays a plus rather than becoming
        // a space.
        assertEquals("https://sub.example/a+b", subscriptionLink("vipin://add-subscription?url=https%3A%2F%2Fsub.example%2Fa+b", false))
        assertNull(subscriptionLink("vipin://add-subscription?url=http://localhost/x", false))
        // The second argument allows plain http for localhost only; other http hosts are still
        // refused.
        assertEquals("http://localhost/x", subscriptionLink("vipin://add-subscription?url=http://localhost/x", true))
        assertNull(subscriptionLink("vipin://add-subscription?url=http://example.org/x", true))
        assertNull(subscriptionLink("vipin://other?url=https://a.example", false))
        // Refused: another action, an extra query parameter, userinfo in the decoded link, or a
        // space in its path.
        assertNull(subscriptionLink("vipin://add-subscription?url=https://a.example&x=1", false))
        assertNull(subscriptionLink("vipin://add-subscription?url=https%3A%2F%2Fuser%40a.example", false))
        assertNull(subscriptionLink("vipin://add-subscription?url=https://a.example/%20x", false))

        // The label pattern is a hidden string: every tag falls back to the numbered label.
        assertEquals("Сервер 1", safeServerLabel("nl-1", "Сервер 1", snapshot))
        // A null tag also falls back to the given label.
        assertEquals("Сервер 2", safeServerLabel(null, "Сервер 2", snapshot))
        assertEquals(listOf("Сервер 1", "Сервер 2", "Сервер 3", "Сервер 4"), savedServerLabels(snapshot))
        // A TURN snapshot lists only its single fixed label, and a snapshot without a selected
        // mode lists none.
        assertEquals(listOf("VK TURN"), savedServerLabels(snapshot.copy(selectedMode = SelectedMode.TURN)))
        assertEquals(emptyList<String>(), savedServerLabels(snapshot.copy(selectedMode = null)))
    }
}
