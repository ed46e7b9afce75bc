/*
 * Tests the main screen through MainActivity: the first start, update checks that follow the
 * activity's lifecycle, import by deep link, cancelling a running replacement with Back, an
 * invalid link, and reset. A single HTTPS server serves the whole class, answering both the
 * updater and the subscription at localhost. Each test launches its own activity, with an
 * ACTION_VIEW intent when a link is given. importByDeepLink is the shared path to a saved
 * subscription, and the later tests build on it. Waits go through VpnServiceTest.await, which
 * idles the main looper on each try.
 */
package io.solrodex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import io.solrodex.android.testing.LocalHttps
import io.solrodex.android.update.UpdatePhase
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController
import io.solrodex.android.vpn.VpnServiceTest
import io.solrodex.android.vpn.VpnUiState
import java.net.ServerSocket
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * This is the URL that importByDeepLink expects ProfileStore to hold after the import.
     */
    private val source = "https://localhost/sub"

    // Each test starts as a fresh process would: the controller is one object for the whole JVM.
    @Before
    fun idleController() {
        VpnController.service = null
        VpnController.mutableState.value = VpnUiState()
    }

    private fun launch(link: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(
            Intent(context, MainActivity::class.java).apply {
                // Only a link turns the intent into a VIEW with data; without one, the launch is a
                // plain start.
                if (link != null) setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
            },
        )

    // Idles the main looper on each try: the waits below read state set there, not the screen.
    private fun waitFor(condition: () -> Boolean) = VpnServiceTest.await(condition)

    private fun importByDeepLink(): ActivityScenario<MainActivity> {
        // The subscription URL is percent-encoded into the url query parameter, so its own ':' and
        // '/' do not break the outer link.
        val scenario = launch("vipin://add-subscription?url=" + Uri.encode(source))
        // The link waits for review; nothing is imported before the user confirms it.
        compose.onNodeWithText("Подключить").assertExists()
        assertNull(ProfileStore(context).load().source)
        compose.onNodeWithText("Подключить").performClick()
        // Shown once the import's last step is back on the main thread, so no later step races the test's clicks.
        waitFor { compose.onAllNodesWithText("Тестовая подписка").fetchSemanticsNodes().isNotEmpty() }
        // Once confirmed, the profile holds exactly the decoded URL.
        assertEquals(source, ProfileStore(context).load().source)
        return scenario
    }

    @Test
    fun firstStartRecordsStartChecksUpdatesAndOffersLinkEntry() {
        launch()
        compose.onNodeWithText("Вставьте ссылку").assertExists()
        compose.onNodeWithText("Где взять ссылку?").assertExists()
        // The start event is polled rather than checked at once, because it reaches the archive
        // after launch returns.
        waitFor { DiagnosticArchive(context).read().contains("application event: APP_STARTED") }
        // The updater's ticker made its first check on start.
        waitFor { (context as VipinApplication).updater.state.value.phase == UpdatePhase.UP_TO_DATE }
        // No link was given, so no source has been stored.
        assertNull(ProfileStore(context).load().source)
    }

    @Test
    fun updateChecksStopInTheBackgroundAndComeBackInFront() {
        val scenario = launch()
        val updater = (context as VipinApplication).updater
        // The check on start ends either way (a connection kept from an earlier class may be gone).
        waitFor { updater.state.value.phase in setOf(UpdatePhase.UP_TO_DATE, UpdatePhase.ERROR) }
        // Requests served so far, including the check on start.
        val checks = server.requestCount
        scenario.moveToState(Lifecycle.State.CREATED)
        // Far past the 12 hours after which the ticker would check again.
        ShadowSystemClock.advanceBy(Duration.ofHours(13))
        // Waits until no check is running, so any check the time jump set off would already be
        // counted before the comparison.
        waitFor { updater.state.value.phase != UpdatePhase.CHECKING }
        // The count is unchanged: no check ran while the activity was only CREATED.
        assertEquals(checks, server.requestCount)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Back in front, exactly one more request arrives: the overdue check.
        waitFor { server.requestCount == checks + 1 }
    }

    @Test
    fun backDuringARunningReplacementCancelsItAndKeepsTheActivity() {
        val scenario = importByDeepLink()
        // A server that takes the connection and never answers keeps the replacement running.
        ServerSocket(0).use { silent ->
            compose.onNodeWithText("Заменить ссылку").performScrollTo().performClick()
            // The silent socket listens on localhost, so the HTTPS fetch connects and then waits
            // without an answer.
            compose.onNodeWithText("Вставьте ссылку").performTextInput("https://localhost:${silent.localPort}/sub")
            compose.onNodeWithText("Добавить подписку").performScrollTo().performClick()
            // Running: the button waits and "Отмена" cancels.
            compose.onNodeWithText("Добавить подписку").assertIsNotEnabled()
            compose.onNodeWithText("Отмена").assertExists()
            // Back is pressed while the replacement runs; the screen handles it instead of the
            // activity.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The cancel button disappears once the replacement has been cancelled.
            waitFor { compose.onAllNodesWithText("Отмена").fetchSemanticsNodes().isEmpty() }
            // Back did not finish the activity.
            scenario.onActivity { assertFalse(it.isFinishing) }
            // The first subscription stays both shown and saved, so a cancelled replacement
            // changes nothing.
            compose.onNodeWithText("Тестовая подписка").assertExists()
            assertEquals(source, ProfileStore(context).load().source)
        }
    }

    @Test
    fun deepLinkIsReviewedThenImported() {
        // The helper makes every check: nothing is imported before the user confirms, and the
        // import is saved after.
        importByDeepLink()
    }

    @Test
    fun invalidDeepLinkGivesNoticeAndLinkEvent() {
        // The link's url is plain http, which makes the link invalid.
        launch("vipin://add-subscription?url=" + Uri.encode("http://example.com/sub"))
        compose.onNodeWithText("Некорректная ссылка подписки.").assertExists()
        // The refusal is logged as a LINK application error, and nothing is stored.
        waitFor { DiagnosticArchive(context).read().contains("application error: LINK") }
        assertNull(ProfileStore(context).load().source)
    }

    @Test
    fun resetAfterImportEmptiesSnapshotAndKeepsDeviceId() {
        importByDeepLink()
        // The device id is read before the reset, to show that it survives it.
        val deviceId = ProfileStore(context).deviceId
        compose.onNodeWithText("Настройки приложения").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить приложение").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить").performClick()
        // The reset runs its steps off the main thread; its notice ends it.
        waitFor { compose.onAllNodesWithText("Данные приложения сброшены.").fetchSemanticsNodes().isNotEmpty() }
        // Reset leaves the store holding a default Snapshot.
        assertEquals(Snapshot(), ProfileStore(context).load())
        assertEquals(deviceId, ProfileStore(context).deviceId)
        // Dismissing the notice and going back returns to the link form, as on a first start.
        compose.onNodeWithText("×").performClick()
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("Вставьте ссылку").assertExists()
    }

    companion object {
        private lateinit var server: MockWebServer

        // One server on 443 answers the updater's automatic check (the installed version, so it
        // leaves no notice) and serves the subscription at localhost.
        @BeforeClass
        @JvmStatic
        fun serve() {
            // No counting callback is passed here; every subscription fetch gets the same body.
            server = LocalHttps.appServer {
                """{"schemaVersion":1,"pages":[],"blocks":[""" +
                    """{"id":"block01","type":"card","title":"Тестовая подписка","buttons":[]}]}"""
            }
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.shutdown()
    }
}
