/*
 * Runs the in-app update cycle: it fetches a manifest, compares its version code with the
 * installed package, and downloads that exact APK into private storage. It then verifies the hash,
 * signer digests and minimum SDK, optionally copies the APK to the system Downloads, and hands
 * installer or permission intents to the Activity. Progress is published through one state flow
 * for the UI, while a second flow holds at most one pending installer request. Long work runs in
 * the single `operation` job: check, download and openDownloads refuse to start while it is
 * active, and install steps capture it as `previous` and chain after it. `installFlowActive`
 * blocks new checks and downloads from install() until the install flow is cleared, and
 * `retryAction` records which step retry() repeats.
 */
package io.solrodex.android.update

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Owns update policy and work so Compose only renders `state`. */
class AppUpdater(
    context: Context,
    private val scope: CoroutineScope,
    internal val fetchManifest: suspend () -> UpdateManifest = {
        UpdateTransport().manifest()
    },
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Step retry() dispatches to; each flow sets it before it can fail, so the error state's retry
    // repeats the right action.
    internal enum class RetryAction { CHECK, DOWNLOAD, OPEN_DOWNLOADS, OPEN_PAGE, INSTALL }

    // Raised in prepareInstaller when install capability is missing and asking again is not
    // allowed; caught on its own so the verified file survives and the state returns to READY.
    private class InstallPermissionDenied : Exception()

    // Application context, so the updater does not hold an Activity.
    internal val app = context.applicationContext
    // Opened on first access; later() stores the postponed version code and wall-clock time here.
    internal val preferences by lazy { app.getSharedPreferences("vipin-app-updater", Context.MODE_PRIVATE) }
    // verify() hashes files through this instance.
    internal val transport = UpdateTransport()
    private val publisher = VerifiedApkPublisher(app)
    internal val installer = ApkInstaller(app)

    // Single source of UI state; every flow below writes to it, mostly through copy() so unrelated
    // fields are kept.
    internal val mutableState = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = mutableState.asStateFlow()
    // Holds at most one request for the Activity to launch; cleared by a matching
    // consumeInstallRequest, by the result callbacks, or by clearInstallFlow.
    private val mutableInstallRequests = MutableStateFlow<InstallerRequest?>(null)
    val installRequests: StateFlow<InstallerRequest?> = mutableInstallRequests.asStateFlow()

    // Only one long-running job at a time is tracked here; callers either skip when it is active
    // or wait for it as `previous`.
    private var operation: Job? = null
    private var ticker: Job? = null
    private var retryAction = RetryAction.CHECK
    // Elapsed-realtime millis of the next automatic check; starting at 0 makes the first
    // foreground tick check at once.
    private var nextCheckElapsed = 0L
    // Private APK that passed verify() for verifiedManifest; this class sets and clears the two
    // together.
    internal var verifiedFile: File? = null
    internal var verifiedManifest: UpdateManifest? = null
    // Public copy in system Downloads and its manifest; readyWithoutPublicCopy clears both, which
    // makes openDownloads return early.
    internal var published: PublishedApk? = null
    internal var publishedManifest: UpdateManifest? = null

    // Incremented per request (1, 2, 3, …) so callbacks and consumeInstallRequest can tell a
    // current request from a stale one.
    private var nextInstallRequestId = 0L
    // Request whose outcome is awaited; its kind decides which of the two result callbacks is
    // accepted.
    private var activeInstallRequest: InstallerRequest? = null
    // Manifest the result callbacks pass on; if it is null when a result arrives, the flow ends in
    // ERROR.
    internal var activeInstallManifest: UpdateManifest? = null
    // True from install() until clearInstallFlow runs; while set, check, download and
    // openDownloads return immediately.
    private var installFlowActive = false

    // While in the foreground, polls once a minute and starts a background
    // check once the scheduled time has passed.
    fun setForeground(active: Boolean) {
        // Leaving the foreground stops polling; nextCheckElapsed is kept, so an overdue check runs
        // on the first tick after returning.
        if (!active) {
            ticker?.cancel()
            ticker = null
            return
        }
        // A repeated foreground call must not start a second loop.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (isActive) {
                // check() moves nextCheckElapsed forward before launching, so later ticks do not
                // re-trigger; during an install flow check() returns without rescheduling, so each
                // tick tries again.
                if (elapsedRealtime() >= nextCheckElapsed) check(manual = false)
                delay(60_000L)
            }
        }
    }

    fun check(manual: Boolean = true) {
        // Install flow in progress: the check is dropped and nextCheckElapsed is left unchanged.
        if (installFlowActive) return
        if (operation?.isActive == true) {
            // A running operation is left alone; a manual check only marks
            // the current state as requested by the user.
            if (manual) mutableState.update { it.copy(manual = true) }
            return
        }
        // Next automatic check in 12 hours.
        nextCheckElapsed = elapsedRealtime() + UpdateValidation.CHECK_MILLIS
        // Any failure in this check makes retry() run a manual check.
        retryAction = RetryAction.CHECK
        operation = scope.launch {
            // Clearing the message drops text left from a previous phase while CHECKING is shown.
            mutableState.update { it.copy(phase = UpdatePhase.CHECKING, manual = manual, message = null) }
            try {
                // ManifestCheck runs on IO; its result is destructured into installed metadata and
                // the remote manifest.
                val (installed, manifest) = withContext(Dispatchers.IO) {
                    ManifestCheck(this@AppUpdater)()
                }
                // Remote version not newer, e.g. installed 42 and manifest 42, gives UP_TO_DATE;
                // building a fresh UpdateUiState drops any old manifest or file name.
                if (manifest.versionCode <= installed.versionCode) {
                    mutableState.value = UpdateUiState(
                        phase = UpdatePhase.UP_TO_DATE,
                        manual = manual,
                        message = "Установлена актуальная версия Vipin.",
                    )
                    return@launch
                }
                // ValidationCheck yields whether this version was postponed and whether a verified
                // APK is already ready for it.
                val (deferred, verifiedReady) = withContext(Dispatchers.IO) {
                    ValidationCheck(manifest, this@AppUpdater)()
                }
                // A published copy counts only when it was made for a manifest equal to the one
                // just fetched.
                val publishedReady = publishedManifest == manifest && published != null
                val ready = verifiedReady || publishedReady
                // READY when either copy is usable, otherwise AVAILABLE; fileName is shown only
                // for a published copy, since a private file has no public name.
                mutableState.value = UpdateUiState(
                    phase = if (ready) UpdatePhase.READY else UpdatePhase.AVAILABLE,
                    // A version postponed with "Later" stays hidden on background checks.
                    manual = manual || !deferred,
                    manifest = manifest,
                    message = if (ready) READY_MESSAGE else null,
                    fileName = if (publishedReady) published?.fileName else null,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the job ends as cancelled instead of showing an
                // error.
                throw error
            } catch (error: Exception) {
                // After a failure the next automatic check comes after 5 minutes instead of 12
                // hours.
                nextCheckElapsed = elapsedRealtime() + FAILED_CHECK_RETRY_MILLIS
                // interactive = manual, so a failed background check is recorded with manual =
                // false.
                fail(error, RetryAction.CHECK, interactive = manual)
            }
        }
    }

    /** Hides the offer and remembers which version was postponed. */
    fun later() {
        // Outside AVAILABLE there is no offer to postpone, so this only hides the current state.
        val current = mutableState.value
        if (current.phase != UpdatePhase.AVAILABLE) return dismiss()
        // No manifest means no version to remember, and the state is left as it is.
        val version = current.manifest?.versionCode ?: return
        mutableState.update { it.copy(manual = false) }
        // The state is hidden first; the synchronous commit() then runs on IO so the main thread
        // does not wait for disk.
        scope.launch(Dispatchers.IO) {
            preferences.edit()
                .putLong("later_version", version)
                .putLong("later_at", System.currentTimeMillis())
                .commit()
        }
    }

    fun dismiss() {
        mutableState.update { it.copy(manual = false) }
    }

    /** Downloads the exact manifest version into private storage, then verifies and promotes it. */
    fun download() {
        // Refuses during an install flow or another operation; the version fetched is whatever
        // manifest the state currently holds.
        if (installFlowActive || operation?.isActive == true) return
        val manifest = mutableState.value.manifest ?: return
        retryAction = RetryAction.DOWNLOAD
        operation = scope.launch {
            // Holds a newly created file until it is verified and adopted; finally deletes
            // whatever is still here.
            var temporary: File? = null
            var verified = false
            try {
                // Reuses the verified file when it belongs to the same manifest and still exists,
                // skipping the network step.
                val existing = withContext(Dispatchers.IO) {
                    verifiedFile?.takeIf { verifiedManifest == manifest && it.isFile }
                }
                val file = existing ?: withContext(Dispatchers.IO) {
                    PrivateFileCreate(this@AppUpdater)()
                }.also { temporary = it }
                if (existing == null) {
                    // Progress fields are reset for a fresh download with an unknown total.
                    mutableState.update { it.copy(phase = UpdatePhase.DOWNLOADING, manual = true, progress = null, downloadedBytes = 0L, totalBytes = null, message = null) }
                    withContext(Dispatchers.IO) { DownloadStep(this@AppUpdater, manifest, file)() }
                }
                mutableState.update { it.copy(phase = UpdatePhase.VERIFYING, manual = true, message = null) }
                // verify throws UpdateException on any mismatch, which leaves `verified` false.
                withContext(Dispatchers.IO) { verify(file, manifest) }
                verified = true
                // A newly verified file replaces the previously verified one.
                if (verifiedFile != file) withContext(Dispatchers.IO) {
                    verifiedFile?.delete()
                }
                verifiedFile = file
                verifiedManifest = manifest
                // Adopted file: cleared so finally does not delete it.
                temporary = null
                // On Android 9 and below without storage permission, the flow stops here;
                // exportAfterStoragePermission later calls download() again, which reuses this
                // verified file.
                if (needsLegacyPermission()) {
                    mutableState.update { it.copy(phase = UpdatePhase.NEEDS_STORAGE_PERMISSION, message = "Разрешите сохранить проверенный APK в папку «Загрузки».") }
                    return@launch
                }
                publish(file, manifest)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failure before verification also discards any earlier verified APK, even one
                // reused as `existing`.
                if (!verified) {
                    withContext(Dispatchers.IO) { verifiedFile?.delete() }
                    verifiedFile = null
                    verifiedManifest = null
                }
                // Only a failure after verification, with the pair still matching this manifest,
                // can reach this branch, in practice a failed publish.
                if (verified && verifiedFile != null && verifiedManifest == manifest) {
                    // A failure after local verification keeps the private APK
                    // installable; installing verifies it again.
                    readyWithoutPublicCopy("APK проверен, но сохранить копию в системные загрузки не удалось. Нажмите «Установить», чтобы установить проверенный файл напрямую.")
                } else {
                    fail(error, RetryAction.DOWNLOAD)
                }
            } finally {
                // NonCancellable lets the cleanup delete run even when the job was cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    temporary?.delete()
                }
            }
        }
    }

    /**
     * Continues after the storage-permission request; without the permission
     * the verified private APK is offered for installation directly.
     */
    fun exportAfterStoragePermission() {
        // A still-missing permission falls back to installing the private APK; otherwise
        // download() reuses the verified file and publishes it.
        if (operation?.isActive == true) return
        if (needsLegacyPermission()) return storagePermissionDenied()
        download()
    }

    fun storagePermissionDenied() {
        val current = mutableState.value
        // Direct install is offered only if the verified file belongs to the manifest on screen;
        // otherwise the user must download again.
        if (verifiedFile != null && verifiedManifest == current.manifest) {
            readyWithoutPublicCopy("Сохранение копии в системные загрузки не разрешено. APK проверен; нажмите «Установить», чтобы продолжить без этого разрешения.")
            return
        }
        fail(
            UpdateException("Сохранить файл не удалось. Скачайте обновление повторно."),
            RetryAction.DOWNLOAD,
        )
    }

    // Clears the public copy so openDownloads does nothing and retry() installs the private APK.
    private fun readyWithoutPublicCopy(message: String) {
        published = null
        publishedManifest = null
        retryAction = RetryAction.INSTALL
        mutableState.update {
            it.copy(
                phase = UpdatePhase.READY,
                manual = true,
                message = message,
                fileName = null,
                installing = false,
            )
        }
    }

    fun retry() {
        when (retryAction) {
            RetryAction.CHECK -> check(manual = true)
            RetryAction.DOWNLOAD -> download()
            RetryAction.OPEN_DOWNLOADS -> openDownloads()
            RetryAction.OPEN_PAGE -> openReleasePage()
            RetryAction.INSTALL -> install()
        }
    }

    fun install() {
        // Only from READY, and only once until the flow is cleared.
        if (installFlowActive || mutableState.value.phase != UpdatePhase.READY) return
        installFlowActive = true
        mutableState.update { it.copy(installing = true) }
        // The previous job is captured before being replaced, so the new job can wait for it in
        // installAfterPrevious.
        val previous = operation
        operation = scope.launch {
            // Waits for the earlier operation before preparing the installer.
            try {
                installAfterPrevious(previous)
            } catch (error: CancellationException) {
                // If cancelled while the flow is still active, the state returns to READY with the
                // verified file kept.
                if (installFlowActive) finishInstallReady(
                    "APK проверен. Повторите установку, когда будете готовы.",
                )
                throw error
            }
        }
    }

    fun consumeInstallRequest(id: Long) {
        // A stale id leaves a newer pending request in place.
        if (mutableInstallRequests.value?.id == id) {
            mutableInstallRequests.value = null
        }
    }

    /** Called by the Activity for an Intent failure before Android reports a result. */
    fun installLaunchFailed(request: InstallerRequest, error: Throwable) {
        // Failures for requests that are no longer active are ignored.
        if (activeInstallRequest?.id != request.id) return
        // The permission request kind is checked first; only installer launches distinguish
        // SecurityException from other errors.
        val message = when {
            request.kind == InstallerRequestKind.PERMISSION ->
                "Не удалось открыть разрешение на установку. Разрешите установку из Vipin в настройках Android или откройте APK через системные загрузки."
            error is SecurityException ->
                "Android запретил запуск установщика. Проверьте разрешение на установку из Vipin или откройте APK через системные загрузки."
            else ->
                "Не удалось открыть системный установщик. Можно повторить попытку или открыть APK через системные загрузки."
        }
        // Ends the flow but keeps the verified file, so retry() installs again.
        finishInstallReady(message)
    }

    /** Re-checks installer capability only after the Activity received its individual result. */
    fun onInstallPermissionResult() {
        // Accepted only while a permission request is the active one.
        if (!installFlowActive || activeInstallRequest?.kind != InstallerRequestKind.PERMISSION) return
        mutableInstallRequests.value = null
        activeInstallRequest = null
        val manifest = activeInstallManifest
            ?: return finishInstallFailure(
                "Состояние установки утрачено. Скачайте обновление повторно.",
                downloadAgain = true,
            )
        // The re-check runs after whatever job is still in progress.
        val previous = operation
        operation = scope.launch {
            handleInstallPermissionResult(previous, manifest)
        }
    }

    /** Turns the Package Installer's individual result into a visible completion. */
    fun onInstallerResult(resultCode: Int) {
        // Accepted only while the installer request is the active one; a permission result cannot
        // arrive here.
        if (!installFlowActive || activeInstallRequest?.kind != InstallerRequestKind.INSTALLER) return
        mutableInstallRequests.value = null
        activeInstallRequest = null
        val manifest = activeInstallManifest
            ?: return finishInstallFailure(
                "Не удалось проверить результат установки. Проверьте обновления повторно.",
                downloadAgain = false,
            )
        val previous = operation
        operation = scope.launch {
            handleInstallerResult(previous, manifest, resultCode)
        }
    }

    /**
     * Never installs a file whose SHA or signature failed an exact manifest
     * match. Capability and installer errors deliberately preserve the verified
     * file so the user can retry or open it through Android's own downloads UI.
     */
    internal suspend fun prepareInstaller(
        manifest: UpdateManifest,
        mayRequestPermission: Boolean,
    ) {
        // Shown as VERIFYING because the file is hashed and parsed again before any intent is
        // built.
        mutableState.update {
            it.copy(
                phase = UpdatePhase.VERIFYING,
                manual = true,
                installing = true,
                message = "Проверяем APK перед установкой…",
            )
        }
        // Separates failures of the file itself (delete and download again) from installer
        // failures (keep and retry).
        var verified = false
        try {
            val request = withContext(Dispatchers.IO) {
                // Installed version already at or past the manifest, e.g. 43 ≥ 43, means the
                // update is in place, so no intent is built.
                if (installedMetadata().versionCode >= manifest.versionCode) return@withContext null
                // Precondition: a verified pair for this exact manifest that still exists on disk.
                val file = verifiedFile?.takeIf { verifiedManifest == manifest && it.isFile }
                    ?: throw UpdateException("Проверенный APK недоступен. Скачайте обновление повторно.")
                verify(file, manifest)
                verified = true
                // Installer intent when the app may install packages; otherwise the settings
                // permission intent, unless the caller forbids asking again.
                if (installer.canInstallPackages()) {
                    InstallerRequestKind.INSTALLER to installer.installerIntent(file)
                } else {
                    if (!mayRequestPermission) throw InstallPermissionDenied()
                    InstallerRequestKind.PERMISSION to installer.permissionIntent()
                }
            }
            // Null request: the flow ends as already installed.
            if (request == null) return finishInstalled()
            nextInstallRequestId += 1L
            val installerRequest = InstallerRequest(
                nextInstallRequestId,
                request.first,
                request.second,
            )
            // Recorded as active before it is published, so a callback arriving right after launch
            // matches it.
            activeInstallRequest = installerRequest
            mutableState.update {
                it.copy(
                    phase = UpdatePhase.READY,
                    manual = false,
                    installing = true,
                    message = if (installerRequest.kind == InstallerRequestKind.PERMISSION) {
                        "Разрешите установку из Vipin в настройках Android."
                    } else {
                        "Подтвердите установку в системном установщике Android."
                    },
                )
            }
            // Published last, after the state explains what the system screen expects.
            mutableInstallRequests.value = installerRequest
        } catch (error: CancellationException) {
            throw error
        } catch (error: InstallPermissionDenied) {
            finishInstallReady(
                "Android не разрешил установку из Vipin. Можно повторить попытку или открыть APK через системные загрузки.",
            )
        } catch (error: Exception) {
            if (verified) {
                finishInstallReady(
                    "Не удалось подготовить системный установщик. Можно повторить попытку или открыть проверенный APK через системные загрузки.",
                )
            } else {
                // Verification failed: the private APK is deleted and the pair cleared, so retry()
                // downloads again.
                withContext(Dispatchers.IO) { verifiedFile?.delete() }
                verifiedFile = null
                verifiedManifest = null
                finishInstallFailure(
                    (error as? UpdateException)?.message
                        ?: "Не удалось проверить APK перед установкой. Скачайте обновление повторно.",
                    downloadAgain = true,
                )
            }
        }
    }

    // Resets every piece of install-flow state together so that checks and downloads are allowed
    // again.
    private fun clearInstallFlow() {
        mutableInstallRequests.value = null
        activeInstallRequest = null
        activeInstallManifest = null
        installFlowActive = false
    }

    // Back to READY with the verified file kept; retry() calls install().
    internal fun finishInstallReady(message: String) {
        clearInstallFlow()
        retryAction = RetryAction.INSTALL
        mutableState.update { it.copy(phase = UpdatePhase.READY, manual = true, installing = false, message = message) }
    }

    // ERROR state; downloadAgain chooses whether retry() downloads or checks again.
    internal fun finishInstallFailure(message: String, downloadAgain: Boolean) {
        clearInstallFlow()
        retryAction = if (downloadAgain) RetryAction.DOWNLOAD else RetryAction.CHECK
        mutableState.update { it.copy(phase = UpdatePhase.ERROR, manual = true, installing = false, message = message) }
    }

    // Replaces the whole state, dropping manifest and file name.
    internal fun finishInstalled() {
        clearInstallFlow()
        mutableState.value = UpdateUiState(
            phase = UpdatePhase.UP_TO_DATE,
            manual = true,
            message = "Обновление уже установлено.",
        )
    }

    /** Opens the system Downloads UI where the published copy was saved. */
    fun openDownloads() {
        if (installFlowActive || operation?.isActive == true) return
        // Requires a published copy and its manifest; either missing makes this a no-op.
        val manifest = publishedManifest ?: return
        val ready = published ?: return
        operation = scope.launch { runOpenDownloads(manifest, ready) }
    }

    fun openReleasePage() {
        // Falls back to a fixed page when the state has no manifest.
        val url = mutableState.value.manifest?.pageUrl ?: "https://release-page.example/"
        try {
            // Starting an Activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (error: Exception) {
            // For example, ActivityNotFoundException when no app handles the link.
            fail(UpdateException("Не удалось открыть страницу релиза. Проверьте наличие браузера."), RetryAction.OPEN_PAGE)
        }
    }

    // Copies the already verified private file and records the result as the published pair.
    private suspend fun publish(file: File, manifest: UpdateManifest) {
        // Copies the already-verified private file.
        val result = withContext(Dispatchers.IO) { publisher.publish(file, manifest) }
        published = result
        publishedManifest = manifest
        mutableState.update {
            it.copy(
                phase = UpdatePhase.READY,
                manual = true,
                progress = 100,
                fileName = result.fileName,
                message = READY_MESSAGE,
            )
        }
    }

    // Always false on Android 10 and later; earlier versions need WRITE_EXTERNAL_STORAGE to write
    // the public copy.
    private fun needsLegacyPermission(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    // Checks run in order: hash, archive parsing with signers, minimum SDK, then the manifest
    // comparison; the first mismatch throws UpdateException.
    internal suspend fun verify(file: File, manifest: UpdateManifest) {
        if (transport.sha256(file) != manifest.sha256) {
            throw UpdateException("SHA-256 APK не совпадает. Файл удалён; повторите загрузку.")
        }
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())
            ?: throw UpdateException("APK повреждён или его подпись не прошла проверку Android.")
        // A missing applicationInfo counts as minimum SDK 1, so this check passes; e.g. an archive
        // minimum of 26 on API 24 throws.
        val archiveMinimum = archive.applicationInfo?.minSdkVersion ?: 1
        if (archiveMinimum > Build.VERSION.SDK_INT) {
            throw UpdateException("Для этой версии Vipin требуется более новая версия Android.")
        }
        // Remaining rules are delegated, given the manifest, the installed metadata and the
        // archive metadata.
        UpdateValidation.validate(manifest, installedMetadata(), metadata(archive))
    }

    internal fun installedMetadata(): ApkMetadata =
        metadata(app.packageManager.getPackageInfo(app.packageName, signingFlags()))

    // Builds comparable metadata for both the installed package and the downloaded archive, so
    // both sides use the same digest format.
    private fun metadata(info: PackageInfo): ApkMetadata {
        // Signer certificates as lowercase SHA-256 hex digests.
        val digests = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9 and later read the current content signers; earlier versions use the
            // deprecated signatures array.
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") { info.signatures })
            ?.mapTo(linkedSetOf()) { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }
            .orEmpty()
        // Version code is widened to Long on older APIs so both paths compare the same type.
        @Suppress("DEPRECATION")
        return ApkMetadata(
            info.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong(),
            info.versionName,
            digests,
        )
    }

    // Must match the API branch in metadata(), otherwise the signer fields it reads would be
    // empty.
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    // Records the retry step and maps known network errors to fixed texts.
    internal fun fail(error: Exception, action: RetryAction, interactive: Boolean = true) {
        retryAction = action
        val message = when (error) {
            is UpdateException -> error.message
            is SocketTimeoutException -> "Сервер обновления не ответил вовремя. Повторите попытку."
            is UnknownHostException -> "Не удалось подключиться к серверу обновления. Проверьте интернет."
            is SSLException -> "Не удалось установить защищённое соединение с сервером обновления."
            else -> "Не удалось получить обновление. Проверьте интернет и свободное место, затем повторите попытку."
        }
        // copy() keeps manifest and file fields, so the error state still knows the offered
        // version.
        mutableState.update { it.copy(phase = UpdatePhase.ERROR, manual = interactive, message = message) }
    }

    companion object {
        // Delay before the next automatic check after a failed one.
        private const val FAILED_CHECK_RETRY_MILLIS = 5 * 60 * 1_000L
        /**
         * Shown whenever a verified or published APK is ready for installation.
         */
        const val READY_MESSAGE =
            "APK проверен и готов к установке. Нажмите «Установить» и подтвердите обновление в Android. " +
                "Если установщик недоступен, откройте APK через системные загрузки."
    }
}
