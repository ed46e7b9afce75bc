/*
 * Drives AppUpdater end to end against a local HTTPS server that answers from a queue of canned
 * manifest and APK responses, and also calls UpdateValidation and UpdateManifest.parse directly.
 * Each scenario runs inside withUpdater, which enqueues the responses, builds the updater on a
 * runBlocking event loop under a SupervisorJob, and hands over a Session whose settle waits for
 * all launched work before reading the state. Responses are served strictly in order, so every
 * check, retry or download in a test uses up the next enqueued response. The updater's shared
 * preferences and cache directory are the persistent state that the tests read or rewrite.
 */
package io.solrodex.android.update

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.solrodex.android.testing.LocalHttps
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application keeps VipinApplication's own updater from asking the local server too.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val apk = ByteArray(4096) { it.toByte() }
    /**
     * Lowercase hex of the SHA-256 of apk, two digits per byte through %02x, so 64 characters;
     * manifestParserRefusals sends its uppercase form and expects this lowercase value back.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val otherSha = "0".repeat(64)
    private val apkResponse get() = MockResponse().setBody(Buffer().write(apk))

    /**
     * The apkUrl host is the one the hosts file sends to the local server, so the download that
     * follows is served from the queue as well.
     */
    private fun manifest(version: Long, sha: String = apkSha) = MockResponse().setBody(
        """{"versionCode":$version,"versionName":"1.5.13","apkUrl":"https://updates.example/Vipin.apk","sha256":"$sha"}""",
    )

    /**
     * jobs is the SupervisorJob that parents every coroutine the updater launches; the test reads
     * state only after settle.
     */
    private class Session(val server: MockWebServer, val updater: AppUpdater, private val jobs: Job) {
        // Waits until everything the updater launched has finished.
        suspend fun settle(): UpdateUiState {
            // A finishing child can launch further children, so the children are read again after
            // each round of joins, and the loop ends only when a pass finds none.
            while (jobs.children.any()) jobs.children.forEach { it.join() }
            return updater.state.value
        }
    }

    // The updater runs on this thread's event loop against the manifest address as given, which
    // the hosts file points at the local server.
    private fun withUpdater(vararg responses: MockResponse, block: suspend Session.() -> Unit) =
        LocalHttps.server(443).use { server ->
            responses.forEach(server::enqueue)
            // runBlocking gives a single-thread event loop, so the updater's coroutines advance
            // only while the test is suspended in settle.
            runBlocking {
                val jobs = SupervisorJob()
                // Adding jobs to coroutineContext makes it the parent of the updater's launches in
                // place of runBlocking's own Job, so runBlocking does not wait for them and one
                // failure does not cancel the rest.
                Session(server, AppUpdater(app, CoroutineScope(coroutineContext + jobs)), jobs).block()
                // Cancels whatever the block left running before use closes the server.
                jobs.cancel()
            }
        }

    /**
     * Expects exactly two queued responses, a manifest and then the APK body, and requires the
     * download to end in ERROR with the given message.
     */
    private suspend fun Session.downloadRefused(message: String) {
        updater.check()
        assertEquals(UpdatePhase.AVAILABLE, settle().phase)
        updater.download()
        val state = settle()
        assertEquals(UpdatePhase.ERROR to message, state.phase to state.message)
        // Progress came from the transport; the private file is gone.
        assertEquals(Triple(100, 4096L, 4096L), Triple(state.progress, state.downloadedBytes, state.totalBytes))
        // list() returns null for a missing directory, so equality with an empty list requires the
        // directory to exist with nothing left in it.
        assertEquals(emptyList<String>(), File(app.cacheDir, "vipin-updates").list()?.toList())
    }

    @Test
    fun checkOffersNewerVersionAndCallsEqualOneUpToDate() = withUpdater(manifest(64), manifest(63)) {
        updater.check()
        val offer = settle()
        assertEquals(Triple(UpdatePhase.AVAILABLE, true, 64L), Triple(offer.phase, offer.manual, offer.manifest?.versionCode))
        assertEquals("/app-version.json", server.takeRequest().path)
        updater.check()
        val current = settle()
        assertEquals(UpdatePhase.UP_TO_DATE to "Установлена актуальная версия Vipin.", current.phase to current.message)
        assertNull(current.manifest)
    }

    @Test
    fun downloadWithOtherSha256IsRefusedAndDeleted() = withUpdater(manifest(64, otherSha), apkResponse) {
        downloadRefused("SHA-256 APK не совпадает. Файл удалён; повторите загрузку.")
    }

    @Test
    fun downloadWithRightSha256IsRefusedBySignatureCheck() = withUpdater(manifest(64), apkResponse) {
        // The APK is not signed with the pinned signer, so Android's archive check ends the try.
        downloadRefused("APK повреждён или его подпись не прошла проверку Android.")
    }

    @Test
    fun laterHidesThatVersionFor24Hours() = withUpdater(manifest(64), manifest(64), manifest(64)) {
        updater.check(manual = false)
        assertEquals(true, settle().manual)
        updater.later()
        // later() turns off manual for the offered version, and the next check inside the window
        // stays AVAILABLE but with manual false.
        assertEquals(false, settle().manual)
        updater.check(manual = false)
        assertEquals(UpdatePhase.AVAILABLE to false, settle().let { it.phase to it.manual })
        // Moving later_at back by LATER_MILLIS makes the window already over. commit writes
        // synchronously, so the next check reads the earlier time.
        app.getSharedPreferences("vipin-app-updater", Context.MODE_PRIVATE).edit()
            .putLong("later_at", System.currentTimeMillis() - UpdateValidation.LATER_MILLIS).commit()
        updater.check(manual = false)
        assertEquals(UpdatePhase.AVAILABLE to true, settle().let { it.phase to it.manual })
    }

    @Test
    fun retryRepeatsTheFailedCheck() = withUpdater(MockResponse().setResponseCode(503), manifest(64)) {
        updater.check()
        assertEquals("Сервер обновления вернул HTTP 503. Попробуйте позже.", settle().message)
        updater.retry()
        assertEquals(UpdatePhase.AVAILABLE, settle().phase)
        // requestCount includes every request the server received, and taking them in order shows
        // that retry sent the same manifest GET again.
        val paths = List(server.requestCount) { server.takeRequest().path }
        assertEquals(listOf("/app-version.json", "/app-version.json"), paths)
    }

    @Test
    fun onlyANewerApkOfThisAppSignedByThePinnedSignerPasses() {
        val pinned = setOf(UpdateValidation.SIGNER_SHA256)
        val manifest = UpdateManifest(64, "1.5.13", "https://updates.example/Vipin.apk", null, apkSha)
        val installed = ApkMetadata(UpdateValidation.PACKAGE_NAME, 63, "1.5.12", pinned)
        val candidate = installed.copy(versionCode = 64, versionName = "1.5.13")
        // Returns null when validate accepts the APK, otherwise the refusal's message.
        fun refusal(apk: ApkMetadata) =
            runCatching { UpdateValidation.validate(manifest, installed, apk) }.exceptionOrNull()?.message
        assertNull(refusal(candidate))
        val signer = "Подпись APK не совпадает с доверенной подписью установленного Vipin."
        assertEquals(signer, refusal(candidate.copy(signers = setOf(otherSha))))
        // A set of signers that holds the pinned one plus another is still refused, so the signers
        // must equal the pinned set and not merely contain it.
        assertEquals(signer, refusal(candidate.copy(signers = pinned + otherSha)))
        // The manifest declares 64, so a candidate at 65 is refused even though it is newer than
        // the installed 63.
        assertEquals("Версия APK не совпадает с описанием обновления.", refusal(candidate.copy(versionCode = 65)))
        assertEquals(
            "APK предназначен для другого приложения. Требуется com.vipin.vpn.",
            refusal(candidate.copy(packageName = "com.example")),
        )
    }

    @Test
    fun manifestParserRefusals() {
        // Values are raw JSON fragments: string values already carry their quotes, and versionCode
        // is a bare number.
        val fields = mapOf(
            "versionCode" to "64",
            "versionName" to "\"1.5.13\"",
            "apkUrl" to "\"https://updates.example/Vipin.apk\"",
            "sha256" to "\"${apkSha.uppercase()}\"",
        )
        // Map plus a pair replaces an existing key or adds a new one, and the entries are then
        // joined into a single JSON object.
        fun parse(vararg change: Pair<String, String>) =
            UpdateManifest.parse((fields + change).entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" })
        assertEquals(apkSha, parse().sha256)
        listOf(
            ("apkUrl" to "\"http://updates.example/Vipin.apk\"") to "Ссылка обновления должна быть корректным HTTPS-адресом.",
            ("sha256" to "\"${apkSha.drop(1)}\"") to "Некорректная SHA-256 сумма обновления.",
            ("notes" to "\"${"x".repeat(UpdateManifest.MAX_JSON_BYTES)}\"") to "Сервер вернул некорректное описание обновления.",
            ("required" to "\"true\"") to "Некорректное поле required в описании обновления.",
            ("versionCode" to "64.0") to "Некорректный номер версии обновления.",
        ).forEach { (change, message) ->
            assertEquals(message, assertThrows(UpdateException::class.java) { parse(change) }.message)
        }
    }
}
