/*
 * Drives whole jobs end to end under Robolectric: the main activity and the VPN service run
 * against a local listening socket that the saved profile's outbounds point at, and a class-wide
 * HTTPS server answers subscription fetches. The process-wide VpnController keeps its service,
 * state and logs across tests, so start and stop reset it around every test. The companion's
 * counter numbers each subscription fetch, so the screen shows which refresh it is displaying.
 * When the app asks the system to start the service, startService completes that start by hand.
 * Waits poll either the compose tree or the controller's state until the expected change appears.
 */
package io.solrodex.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.testing.LocalHttps
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.SolroDexVpnService
import io.solrodex.android.vpn.VpnController
import io.solrodex.android.vpn.VpnPhase
import io.solrodex.android.vpn.VpnServiceTest
import io.solrodex.android.vpn.VpnUiState
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** The jobs that run through the main screen and the VPN service: refresh, connect, Doze, export. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * An empty compose rule launches no activity itself: each test starts its own
     * ActivityScenario, and the rule finds that activity's composition for its queries and its
     * clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the system pick a free port, and snapshot(core.localPort) aims the profile at
     * it; JUnit builds a new instance per test, so each test gets its own socket, closed in stop.
     */
    private val core = ServerSocket(0)

    @Before
    fun start() {
        // The controller is a single object for the whole JVM, so a service or state left by an
        // earlier test would leak into this one.
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
        // Zeroing the fetch counter makes the first fetch of every test show "Обновление 1".
        subscriptionRequests.set(0)
        // The outbounds point here: every TCP probe of the core finds the server up.
        thread(isDaemon = true) { while (!core.isClosed) runCatching { core.accept().close() } }
    }

    @After
    fun stop() {
        // A still-running service is asked to stop, and the next line waits for it to clear itself
        // from the controller; runCatching keeps a service that never clears from failing the
        // teardown, so the field is then cleared by hand.
        VpnController.service?.requestStop()
        runCatching { VpnServiceTest.await { VpnController.service == null } }
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
        // Closing the socket ends the accept loop: the loop's isClosed test turns true, and a
        // pending accept throws into its runCatching.
        core.close()
    }

    /**
     * Polls for up to 10 seconds; onAllNodesWithText returns an empty list instead of failing
     * while no such node exists yet.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Plays the phone: builds the service that startForegroundService asked for. */
    private fun startService(): SolroDexVpnService {
        // nextStartedService consumes the start intent the app handed to the shadow context, so
        // each call takes the next start; checkNotNull fails the test if the app never asked for
        // one.
        val intent = checkNotNull(shadowOf(context).nextStartedService)
        // Robolectric creates the service and delivers onStartCommand with that intent, flags 0
        // and start id 1, then returns the instance so tests can read its fields.
        return Robolectric.buildService(SolroDexVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun refreshRunsOnStartOnReturnToForegroundAndEveryMinuteInFront() {
        // A localhost source makes every refresh fetch from the class's server, whose counter
        // rises by one per request.
        ProfileStore(context).save(VpnServiceTest.snapshot(core.localPort).copy(source = "https://localhost/sub"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The refresh on start is fetch number 1.
        waitFor("Обновление 1")
        // Automatic refreshes keep the hourly rule, so each step below comes an hour later.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Dropping to CREATED and coming back to RESUMED is a return to the foreground, which runs
        // refresh 2.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Обновление 2")
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Moving the compose clock a minute ahead fires the in-front ticker; with wall time an
        // hour later, its refresh is due and fetch 3 appears.
        compose.mainClock.advanceTimeBy(60_000)
        waitFor("Обновление 3")
    }

    @Test
    fun connectAsksConsentShowsConnectedAndDisconnects() {
        ProfileStore(context).save(VpnServiceTest.snapshot(core.localPort))
        // A non-null prepare result means consent is still needed, so the app must launch this
        // intent for a result before it may start the service.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The refresh on start keeps the button disabled until it ends.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Подключить VPN") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // The button is scrolled into view first, since it may lie below the visible part of the
        // scrolling screen.
        compose.onNodeWithText("Подключить VPN").performScrollTo().performClick()
        // The user grants the consent the host asked for.
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("android.net.vpn.CONSENT", consent.action)
            // Returning RESULT_OK lets the activity go on to request the service start, which
            // startService then carries out.
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        }
        val service = startService()
        // await idles the main looper on each try, so work posted by the service gets to run while
        // the test waits for CONNECTED.
        VpnServiceTest.await { VpnController.state.value.phase == VpnPhase.CONNECTED }
        // The connected phase's label; a healthy probe's marker is one of the given code's empty
        // literals, so the label stays at the check and never turns to "Подключено".
        waitFor("Проверка соединения…")
        compose.onNodeWithText("Отключить VPN").performScrollTo().performClick()
        // The disconnect is finished once the service has removed itself from the controller.
        VpnServiceTest.await { VpnController.service == null }
        waitFor("VPN отключён")
        compose.onNodeWithText("Подключить VPN").assertExists()
        // After stopping, the service holds no command server.
        assertNull(service.commandServer)
    }

    @Test
    fun dozePausesAndWakesTheCore() {
        ProfileStore(context).save(VpnServiceTest.snapshot(core.localPort))
        // The controller is called directly, without the screen; startService completes the start
        // it requests.
        VpnController.connect(context)
        startService()
        VpnServiceTest.await { VpnController.state.value.phase == VpnPhase.CONNECTED }
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        // Entering device idle mode first moves the phase to RECONNECTING, before any pause is
        // logged.
        power.setIsDeviceIdleMode(true)
        VpnServiceTest.await { VpnController.state.value.phase == VpnPhase.RECONNECTING }
        // Advancing the main looper by a second runs work posted with a short delay; only after
        // that does "service paused" reach the logs.
        shadowOf(context.mainLooper).idleFor(Duration.ofSeconds(1))
        VpnServiceTest.await { VpnController.logs.value.any { it.contains("service paused") } }
        // Leaving idle mode must both log the wake and bring the phase back to CONNECTED; the wait
        // requires both at once.
        power.setIsDeviceIdleMode(false)
        VpnServiceTest.await {
            VpnController.state.value.phase == VpnPhase.CONNECTED &&
                VpnController.logs.value.any { it.contains("service woken") }
        }
    }

    @Test
    fun resetWhoseVpnDoesNotStopKeepsTheDataAndRecordsItsError() {
        // Kept so the test can show that the saved source outlives the failed reset.
        val snapshot = VpnServiceTest.snapshot(core.localPort)
        ProfileStore(context).save(snapshot)
        VpnController.connect(context)
        val service = startService()
        VpnServiceTest.await { VpnController.state.value.phase == VpnPhase.CONNECTED }
        // A probe that never returns holds the lock that closing the core waits for.
        VpnServiceTest.await { service.healthProbeLock.tryLock() }
        ActivityScenario.launch(MainActivity::class.java)
        // Opens the settings, asks for a reset and confirms it in the dialog.
        compose.onNodeWithText("Настройки приложения").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить приложение").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить").performClick()
        // The reset waits 15 s for the VPN to stop.
        compose.mainClock.advanceTimeBy(15_000)
        waitFor("Не удалось завершить сброс. Повторите попытку после остановки VPN.")
        // The stored profile keeps its source: the stop failed, so nothing was cleared.
        assertEquals(snapshot.source, ProfileStore(context).load().source)
        // The failed reset is recorded in the diagnostic archive as a RESET application error.
        assertTrue(DiagnosticArchive(context).read().contains("application error: RESET"))
        // Releasing the lock lets the core finish closing, so stop can tear the service down.
        service.healthProbeLock.unlock()
    }

    @Test
    fun logsAreSharedSavedAndAnEmptyBundleIsRefused() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val archive = DiagnosticArchive(context)
        // The screen is opened only after both start events are in the archive, so the exported
        // text is sure to contain them.
        VpnServiceTest.await { archive.read().contains("APP_FOREGROUND") && archive.read().contains("APP_STARTED") }
        compose.onNodeWithText("Логи").performScrollTo().performClick()

        compose.onNodeWithText("Отправить файл").performClick()
        // The chooser is started from the application context, so it is read from the
        // application's shadow rather than the activity's.
        VpnServiceTest.await { shadowOf(context).peekNextStartedActivity() != null }
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.vipin.vpn.diagnostics", stream.authority)
        // Reading the URI through the content resolver shows that the provider serves the
        // archive's text.
        val shared = context.contentResolver.openInputStream(stream)!!.reader().use { it.readText() }
        assertTrue(shared.contains("application event: APP_STARTED"))

        compose.onNodeWithText("Скачать файл").performClick()
        // The file that the picked document's URI will point to.
        val target = File(context.cacheDir, "saved.txt")
        scenario.onActivity { activity ->
            VpnServiceTest.await {
                shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == Intent.ACTION_CREATE_DOCUMENT
            }
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            // The picker's result is returned with the target file's URI, as a document picker
            // would return the user's choice.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        waitFor("Файл сохранён на устройство.")
        // The saved file holds exactly the text that was shared.
        assertEquals(shared, target.readText())
        // Dismisses the saved notice before the next step.
        compose.onNodeWithText("×").performClick()

        // With the archive emptied there is nothing to export.
        archive.reset()
        compose.onNodeWithText("Отправить файл").performClick()
        // Refusing an empty archive produces a notice and no chooser.
        waitFor("Пока нет данных для отправки.")
    }

    companion object {
        private lateinit var server: MockWebServer
        /**
         * Counts subscription fetches for the whole class; start sets it back to zero before each
         * test.
         */
        private val subscriptionRequests = AtomicInteger()

        // Answers the updater's check with the installed version; each subscription fetch shows
        // its number in the block's title.
        @BeforeClass
        @JvmStatic
        fun serve() {
            // The first lambda counts each subscription request, and the body lambda reads the
            // counter to put that number in the block's title.
            server = LocalHttps.appServer({ subscriptionRequests.incrementAndGet() }) {
                """{"schemaVersion":1,"pages":[],"blocks":[{"id":"block01","type":"card",""" +
                    """"title":"Обновление ${subscriptionRequests.get()}","buttons":[]}]}"""
            }
        }

        /**
         * Runs once, after every test in the class has finished.
         */
        @AfterClass
        @JvmStatic
        fun shutdown() = server.shutdown()
    }
}
