package io.solrodex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.Snapshot
import io.solrodex.android.testing.LocalHttps
import io.solrodex.android.update.UpdatePhase
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController
import io.solrodex.android.vpn.VpnUiState
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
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
                if (link != null) setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
            },
        )

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun importByDeepLink() {
        launch("vipin://add-subscription?url=" + Uri.encode(source))
        // The link waits for review; nothing is imported before the user confirms it.
        compose.onNodeWithText("Подключить").assertExists()
        assertNull(ProfileStore(context).load().source)
        compose.onNodeWithText("Подключить").performClick()
        waitFor { ProfileStore(context).load().source == source }
    }

    @Test
    fun firstStartRecordsStartChecksUpdatesAndOffersLinkEntry() {
        launch()
        compose.onNodeWithText("Вставьте ссылку").assertExists()
        compose.onNodeWithText("Где взять ссылку?").assertExists()
        waitFor { DiagnosticArchive(context).read().contains("application event: APP_STARTED") }
        // The updater's ticker made its first check on start.
        waitFor { (context as VipinApplication).updater.state.value.phase == UpdatePhase.UP_TO_DATE }
        assertNull(ProfileStore(context).load().source)
    }

    @Test
    fun deepLinkIsReviewedThenImported() {
        importByDeepLink()
        compose.onNodeWithText("Тестовая подписка").assertExists()
    }

    @Test
    fun invalidDeepLinkGivesNoticeAndLinkEvent() {
        launch("vipin://add-subscription?url=" + Uri.encode("http://example.com/sub"))
        compose.onNodeWithText("Некорректная ссылка подписки.").assertExists()
        waitFor { DiagnosticArchive(context).read().contains("application error: LINK") }
        assertNull(ProfileStore(context).load().source)
    }

    @Test
    fun resetAfterImportEmptiesSnapshotAndKeepsDeviceId() {
        importByDeepLink()
        val deviceId = ProfileStore(context).deviceId
        compose.onNodeWithText("Настройки приложения").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить приложение").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить").performClick()
        // The reset runs its steps off the main thread; its notice ends it.
        waitFor { compose.onAllNodesWithText("Данные приложения сброшены.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(Snapshot(), ProfileStore(context).load())
        assertEquals(deviceId, ProfileStore(context).deviceId)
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
