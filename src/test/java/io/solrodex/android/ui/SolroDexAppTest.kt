/*
 * Drives MainActivity through Compose UI tests in Robolectric against one HTTPS server on port
 * 443, shared by the whole class, which serves the update manifest, the subscription and a fixed
 * UI document. Tests find nodes by their visible Russian text, so changes to wording in the app or
 * in the document break them. Before each test, the updater's startup check must reach UP_TO_DATE.
 * After each test, VpnController's error is dismissed, since that controller's state outlives a
 * single activity. Log content is injected by writing VpnController.mutableLogs directly.
 */
package io.solrodex.android.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import io.solrodex.android.MainActivity
import io.solrodex.android.R
import io.solrodex.android.VipinApplication
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.testing.LocalHttps
import io.solrodex.android.update.UpdatePhase
import io.solrodex.android.vpn.VpnController
import io.solrodex.android.vpn.VpnServiceTest
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolroDexAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity

    /**
     * Searches the semantics tree for any node with this text, without failing when none exists.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds, for screens that change asynchronously, e.g. after a network
     * fetch.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { exists(text) }
    /**
     * Scrolls first because the target may sit below the visible part of a scrolling screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Types the subscription URL into the empty field, submits it, and waits for block01's card
     * title from the served document.
     */
    private fun importSubscription() {
        compose.onNodeWithText("Вставьте ссылку").performTextInput("https://localhost/sub")
        compose.onNodeWithText("Добавить подписку").performClick()
        waitFor("Моя подписка")
    }

    // The updater's check on start ends first, so no test stops while it is connecting.
    @Before
    fun awaitUpdateCheck() = VpnServiceTest.await {
        (activity.application as VipinApplication).updater.state.value.phase == UpdatePhase.UP_TO_DATE
    }

    @After
    fun clearVpnError() = VpnController.dismissError()

    @Test
    fun subscriptionScreenShowsBlocksActionSheetAndPage() {
        importSubscription()
        // "2 из 5" is block02's subtitle; the quota lines come from block06, where 3e9 of 1e10
        // bytes per month leaves 7 GB of 10.
        compose.onNodeWithText("2 из 5").assertExists()
        compose.onNodeWithText("Трафик за месяц").assertExists()
        compose.onNodeWithText("Осталось 7 ГБ из 10 ГБ").assertExists()
        // menu -> openBlock opens the action sheet; its close returns to the screen.
        click("Помощь")
        compose.onNodeWithText("Напишите нам").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Напишите нам").assertDoesNotExist()
        // card button -> openScreen shows the page; back returns to the main screen.
        click("Условия")
        compose.onNodeWithText("Текст условий").assertExists()
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("Моя подписка").assertExists()
    }

    @Test
    fun modeSheetListsBlock04AndRoutingIsStored() {
        importSubscription()
        // Opens the mode sheet, which lists block04's options with their text and stateText.
        click("Выберите режим")
        compose.onNodeWithText("Через TURN").assertExists()
        compose.onNodeWithText("Не подключено").assertExists()
        // "Подробнее" opens the option's page over the sheet.
        compose.onNodeWithText("Подробнее").performClick()
        compose.onNodeWithText("Текст условий").assertExists()
        compose.onNodeWithText("Назад").performClick()
        // The tap reaches the selection, which the snapshot refuses: the given code's empty
        // literals make the configuration parser refuse every config, so no mode is importable.
        compose.onNodeWithText("Обычный ВПН").performClick()
        // The refusal message appears, and the sheet then closes.
        waitFor("Выбранный режим недоступен для этой подписки.")
        compose.waitUntil(5_000) { !exists("Через TURN") }
        // The routing choice is saved even though no mode is selectable; a fresh ProfileStore
        // confirms it is on disk.
        click("Российские сайты через VPN")
        VpnServiceTest.await { ProfileStore(activity).load().routingMode == RoutingMode.RUSSIA_INSIDE }
    }

    @Test
    fun logsPageShowsSearchesPausesAndCopies() {
        // Log lines are fed straight into the controller's flow, with no VPN running.
        VpnController.mutableLogs.value = listOf("alpha start", "beta probe")
        click("Логи")
        compose.onNodeWithText("alpha start").assertExists()
        // Search ignores case, so BETA filters the list down to beta probe.
        compose.onNodeWithText("Поиск в логах").performTextInput("BETA")
        compose.onNodeWithText("alpha start").assertDoesNotExist()
        compose.onNodeWithText("beta probe").assertExists()
        // While paused, the page ignores new log lines until it is resumed.
        compose.onNodeWithText("Пауза").performClick()
        VpnController.mutableLogs.value = listOf("alpha start", "beta probe", "beta later")
        compose.onNodeWithText("beta later").assertDoesNotExist()
        compose.onNodeWithText("Продолжить").performClick()
        compose.onNodeWithText("beta later").assertExists()
        // Copy puts the currently filtered lines on the clipboard, joined by newlines.
        compose.onNodeWithText("Копировать").performClick()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals("beta probe\nbeta later", clip.toString())
        compose.onNodeWithText("Отправить файл").assertExists()
        compose.onNodeWithText("Скачать файл").assertExists()
        // Back leaves the logs for the start screen, which still shows the link field because no
        // subscription was imported.
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("Вставьте ссылку").assertExists()
    }

    @Test
    fun settingsOpenEachLegalDocumentAndTheDocumentation() {
        click("Настройки приложения")
        // Each settings entry, paired with the raw resource whose text it should display.
        val documents = mapOf(
            "Конфиденциальность" to R.raw.android_privacy_policy,
            "Исходный код" to R.raw.android_source_code,
            "Лицензии" to R.raw.third_party_notices,
        )
        for ((title, resource) in documents) {
            compose.onNodeWithText(title).performClick()
            val text = activity.resources.openRawResource(resource).bufferedReader().use { it.readText() }
            // The second paragraph, with the source note's placeholders filled.
            val paragraph = text.split(Regex("""\n\s*\n"""))[1]
                .replace("{{version}}", "1.5.12").replace("{{build}}", "63")
            compose.onNodeWithText(paragraph).assertExists()
            // Back from a document returns to the settings.
            compose.onNodeWithText("Назад").performClick()
        }
        // The documentation opens over the settings, and closing it returns there.
        compose.onNodeWithText("Документация").performClick()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Документация").assertExists()
    }

    @Test
    fun badLinkNoticeHidesOnCrossAndSwipeAndHelpDialogOpens() {
        // The help dialog opens from the link question and closes on its confirm button.
        compose.onNodeWithText("Где взять ссылку?").performClick()
        compose.onNodeWithText("Понятно").performClick()
        // The ftp and mailto schemes are both rejected with the same notice.
        compose.onNodeWithText("Вставьте ссылку").performTextInput("ftp://localhost/sub")
        compose.onNodeWithText("Добавить подписку").performClick()
        waitFor("Введите HTTP(S)-ссылку подписки без логина, пароля и фрагмента.")
        // The cross dismisses the notice.
        compose.onNodeWithText("×").performClick()
        compose.onNodeWithText("Введите HTTP(S)-ссылку подписки без логина, пароля и фрагмента.").assertDoesNotExist()
        compose.onNodeWithText("ftp://localhost/sub").performTextReplacement("mailto:x")
        compose.onNodeWithText("Добавить подписку").performClick()
        waitFor("Введите HTTP(S)-ссылку подписки без логина, пароля и фрагмента.")
        // A swipe up dismisses the notice as well.
        compose.onNodeWithText("Введите HTTP(S)-ссылку подписки без логина, пароля и фрагмента.").performTouchInput { swipeUp() }
        compose.onNodeWithText("Введите HTTP(S)-ссылку подписки без логина, пароля и фрагмента.").assertDoesNotExist()
    }

    companion object {
        private lateinit var server: MockWebServer
        /**
         * Served at every path except the two fixed ones. It holds a card, a value row, an action
         * sheet, a selection list, a menu and a progress block, plus one page that both the card
         * button and option01 open.
         */
        private val document = """{"schemaVersion":1,"blocks":[
            {"id":"block01","type":"card","title":"Моя подписка","buttons":[
              {"id":"b1","title":"Условия","action":{"type":"openScreen","targetId":"page1"}}]},
            {"id":"block02","type":"valueRow","title":"Устройства","subtitle":"2 из 5","buttons":[]},
            {"id":"block03","type":"actionSheet","title":"Поддержка","text":"Напишите нам","buttons":[]},
            {"id":"block04","type":"selectionList","title":"Режим","items":[
              {"id":"option01","title":"Обычный ВПН","text":"Весь трафик","state":"available","buttons":[],"detailsPageId":"page1"},
              {"id":"option02","title":"Обход БС","text":"Через TURN","state":"unavailable","stateText":"Не подключено","buttons":[]}]},
            {"id":"block05","type":"menu","items":[{"id":"m1","title":"Помощь","action":{"type":"openBlock","targetId":"block03"}}]},
            {"id":"block06","type":"progress","value":3000000000,"maximum":10000000000,"unit":"bytes","period":"month"}],
            "pages":[{"id":"page1","title":"Условия использования","text":"Текст условий"}]}"""

        // Serves the subscription at localhost and answers the updater's check with the installed
        // version, so no update notice covers the screen.
        @BeforeClass
        @JvmStatic
        fun serve() {
            server = LocalHttps.appServer { document }
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.shutdown()
    }
}
