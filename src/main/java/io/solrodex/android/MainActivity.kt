/*
 * Hosts the app's single Compose screen and connects it to the VPN controller, the subscription
 * repository and the updater. Application() creates the shared MutableState holders and passes
 * them to the refresh, reset, mode and routing helpers, which run on the composition's coroutine
 * scope. An operation generation counter is bumped by every new import, cancel and reset, and late
 * async results are applied only while their captured generation still matches. Links from VIEW
 * intents pass through incomingLink into a pending scan for review. A connect request stores its
 * admission before the system VPN consent screen opens and uses it in the result callback, and
 * that admission is saved across Activity recreation.
 */
package io.solrodex.android

import android.Manifest
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.withResumed
import io.nekohasekai.libbox.Libbox
import io.solrodex.android.data.ProfileException
import io.solrodex.android.data.ProfileStore
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionRepository
import io.solrodex.android.ui.AppUpdateDialogs
import io.solrodex.android.ui.Notice
import io.solrodex.android.ui.SolroDexApp
import io.solrodex.android.ui.SolroDexTheme
import io.solrodex.android.update.UpdatePhase
import io.solrodex.android.vpn.AppDiagnosticEvent
import io.solrodex.android.vpn.ConnectionAdmission
import io.solrodex.android.vpn.DiagnosticArchive
import io.solrodex.android.vpn.VpnController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so each new value re-runs the LaunchedEffect keyed on it. It is set from the
     * launch intent, onNewIntent or saved state, and the effect clears it once the link is
     * consumed.
     */
    private var incomingLink by mutableStateOf<String?>(null)
    /**
     * Holds the admission between launching the system VPN consent screen and getting its result.
     * Reset and the user's disconnect clear it, so a grant that arrives later finds nothing to
     * connect.
     */
    private var pendingVpnAdmission: PendingVpnPermission? = null
    /**
     * The pending request is read and cleared before it is consumed, so a repeated result cannot
     * reuse it. If consume yields an admission the VPN connects with it. Otherwise a notice
     * appears only when a request was pending and the user refused.
     */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val pending = pendingVpnAdmission
        pendingVpnAdmission = null
        val admission = pending?.consume(result.resultCode == RESULT_OK)
        if (admission != null) {
            VpnController.connect(this, admission)
        } else if (pending != null && result.resultCode != RESULT_OK) {
            permissionNotice?.invoke("Разрешение на VPN не предоставлено.")
        }
    }
    /**
     * Set to the composition's showNotice by its DisposableEffect. While it is null, invoking it
     * through ?. drops the message silently.
     */
    internal var permissionNotice: ((String) -> Unit)? = null
    /**
     * The result is ignored, so connecting goes ahead whether or not notifications are allowed.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * A grant resumes the updater's export, and a refusal is reported back to the updater.
     */
    private val updateStoragePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val updater = (application as VipinApplication).updater
        if (granted) updater.exportAfterStoragePermission() else updater.storagePermissionDenied()
    }
    /**
     * Internal rather than private, so code outside this class can launch it. The result is always
     * handed to the updater.
     */
    internal val updateInstallPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { (application as VipinApplication).updater.onInstallPermissionResult() }
    /**
     * The installer's result code goes straight to the updater, which decides what it means.
     */
    internal val updateInstaller = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> (application as VipinApplication).updater.onInstallerResult(result.resultCode) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh launch reads the VIEW intent. After recreation the saved link is used
        // instead. If the link was already consumed, incomingLink was null, nothing was saved, and
        // restore yields null, so the same link is not offered twice.
        incomingLink = if (savedInstanceState == null && intent?.action == Intent.ACTION_VIEW) {
            intent.dataString.orEmpty()
        } else {
            savedInstanceState?.getString(PENDING_SUBSCRIPTION_LINK)
        }
        if (savedInstanceState != null) {
            // Restore a VPN permission request that was still pending when the Activity was recreated.
            val saved = savedInstanceState.getBundle(PENDING_VPN_PERMISSION)
            if (saved != null) {
                // An unknown or missing mode name becomes a null mode rather than failing.
                val mode = saved.getString("mode")?.let { name -> SelectedMode.entries.find { it.name == name } }
                // -1 is the "no epoch" sentinel written by onSaveInstanceState, and the takeIf
                // below turns it back into null.
                val rawAppEpoch = saved.getLong("app-epoch", -1)
                // Null when the archive cannot be read; PendingVpnPermission.restore receives that
                // null as is.
                val currentAppEpoch = runCatching { DiagnosticArchive(this).currentAppEpoch() }.getOrNull()
                // Restore also receives whether the bundle was written by this same process, plus
                // the current reset generation and app epoch, so it can compare the saved
                // admission against them.
                pendingVpnAdmission = PendingVpnPermission.restore(
                    ConnectionAdmission(
                        saved.getString("source"),
                        mode,
                        saved.getLong("updated-at"),
                        saved.getLong("generation", -1),
                        rawAppEpoch.takeIf { it >= 0 },
                    ),
                    saved.getString("process") == processIdentity,
                    VpnController.applicationResetGeneration,
                    currentAppEpoch,
                )
            }
        }
        setContent { SolroDexTheme { Application() } }
    }

    /**
     * A pending VPN admission is saved only when one exists. A null epoch is stored as -1 because
     * putLong needs a value.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        incomingLink?.let { outState.putString(PENDING_SUBSCRIPTION_LINK, it) }
        pendingVpnAdmission?.admission?.let { admission ->
            outState.putBundle(
                PENDING_VPN_PERMISSION,
                Bundle().apply {
                    putString("source", admission.source)
                    putString("mode", admission.mode?.name)
                    putLong("updated-at", admission.updatedAt)
                    putLong("generation", admission.resetGeneration)
                    putLong("app-epoch", admission.appResetEpoch ?: -1)
                    // Compared with processIdentity on restore, to tell a recreation within this
                    // process from one after process death.
                    putString("process", processIdentity)
                },
            )
        }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one. Non-VIEW intents leave
        // incomingLink unchanged.
        setIntent(intent)
        if (intent.action == Intent.ACTION_VIEW) {
            // Keep the complete URI; it is validated when the composition consumes it.
            incomingLink = intent.dataString.orEmpty()
        }
    }

    private fun requestConnect(snapshot: Snapshot) {
        // The admission is stamped with the current reset generation and app epoch, which are used
        // when the admission is consumed or restored.
        val appEpoch = runCatching { DiagnosticArchive(this).currentAppEpoch() }.getOrNull()
        if (appEpoch == null) {
            // Refuse to connect when the app epoch cannot be read.
            permissionNotice?.invoke("Не удалось проверить состояние приложения.")
            return
        }
        val admission = ConnectionAdmission(
            snapshot.source,
            snapshot.selectedMode,
            snapshot.updatedAt,
            VpnController.applicationResetGeneration,
            appEpoch,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This is asked on every connect from Android 13 on, without waiting for the answer.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // prepare returns null when this app already holds VPN consent, so the connection starts
        // immediately. Otherwise the admission is parked before the consent screen is launched.
        val permissionIntent = VpnService.prepare(this)
        if (permissionIntent == null) VpnController.connect(this, admission) else {
            pendingVpnAdmission = PendingVpnPermission(admission)
            vpnPermission.launch(permissionIntent)
        }
    }

    /**
     * Imports or refreshes the subscription from source; automatic marks a refresh that the
     * repository's hourly rule may skip.
     */
    internal fun refresh(
        scope: CoroutineScope,
        snapshotState: MutableState<Snapshot>,
        resettingState: MutableState<Boolean>,
        busyState: MutableState<Boolean>,
        operationGenerationState: MutableLongState,
        archive: DiagnosticArchive,
        replacingState: MutableState<Boolean>,
        repository: SubscriptionRepository,
        store: ProfileStore,
        onboardingVersionState: MutableLongState,
        noticeState: MutableState<Notice?>,
        operationState: MutableState<Job?>,
        source: String? = snapshotState.value.source,
        replace: Boolean = false,
        automatic: Boolean = false,
    ) {
        // These are delegated views over the caller's states, so every write here updates the
        // composition that owns them.
        var snapshot by snapshotState
        val resetting by resettingState
        var busy by busyState
        var operationGeneration by operationGenerationState
        var replacingLink by replacingState
        var onboardingVersion by onboardingVersionState
        var refreshJob by operationState
        fun showNotice(text: String) = noticeState.showNotice(text)
        if (resetting || VpnController.isApplicationReset) return
        val currentSource = source ?: return
        // Passing replace lets a new link supersede a running refresh. A plain or automatic
        // refresh is skipped while busy.
        if (currentSource.isBlank() || (!replace && busy)) return
        // Each later step compares against this value to detect being superseded. For example,
        // refresh A takes 5 and then a replace B takes 6. When A's import returns, 5 != 6, so A
        // leaves the snapshot and the flags alone.
        val generation = ++operationGeneration
        // May be null; no failure event is then recorded.
        val currentAppEpoch = runCatching { archive.currentAppEpoch() }.getOrNull()
        // Counts as a first import only when a link replaces a state that had no source yet.
        val firstImport = replace && snapshot.source == null
        busy = true
        replacingLink = replace
        // The job is kept so that reset and cancelReplace can cancel it.
        refreshJob = scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    importSubscription(replace, repository, currentSource, automatic)
                }
                if (generation != operationGeneration) return@launch
                // The snapshot is always reloaded from the store, even when the import returned
                // null.
                snapshot = withContext(Dispatchers.IO) { loadSnapshot(store) }
                if (generation == operationGeneration && firstImport && snapshot.isComplete) {
                    // Show onboarding once the first import yields a usable mode.
                    if (SelectedMode.entries.any(snapshot::hasMode)) onboardingVersion++
                }
                if (generation == operationGeneration && result != null && result.warnings.isNotEmpty()) {
                    showNotice(result.warnings.joinToString(separator = "\n"))
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: ProfileException) {
                // The failure is recorded even if the operation was superseded. Only the notice
                // depends on the generation.
                withContext(Dispatchers.IO) { recordSubscriptionError(currentAppEpoch, archive) }
                if (generation == operationGeneration) showNotice(failure.message ?: "Не удалось обновить подписку.")
            } catch (failure: Exception) {
                withContext(Dispatchers.IO) { recordSubscriptionError(currentAppEpoch, archive) }
                if (generation == operationGeneration) {
                    showNotice("Не удалось обновить подписку. Проверьте ссылку, доступ к сети и совместимость сервера подписки.")
                }
            } finally {
                // Only the latest operation may clear the busy flags.
                if (generation == operationGeneration) {
                    busy = false
                    replacingLink = false
                }
            }
        }
    }

    @Composable
    private fun Application() {
        // The updater lives in the application object, so it outlives this composition.
        val updater = remember { (application as VipinApplication).updater }
        val updateState = updater.state.collectAsState()
        val update by updateState
        val installRequest by updater.installRequests.collectAsState()
        val store = remember { ProfileStore(this) }
        val diagnostics = remember { DiagnosticArchive(this) }
        val backgroundScope = rememberCoroutineScope()
        val snapshotState = remember { mutableStateOf(Snapshot()) }
        val snapshot by snapshotState
        val operationGenerationState = remember { mutableLongStateOf(0) }
        var operationGeneration by operationGenerationState
        // Built once per composition. The first callback applies device access for the given
        // source and reloads the snapshot in the background.
        val repository = remember {
            SubscriptionRepository(
                store,
                false,
                { source ->
                    VpnController.applyDeviceAccess(this@MainActivity, source)
                    backgroundScope.launch { refreshSnapshot(source, snapshotState, operationGenerationState, store) }
                },
            ) { outbound ->
                // Let sing-box validate a single outbound by building a minimal config around it.
                val configuration = JSONObject()
                    .put("outbounds", JSONArray().put(JSONObject(outbound).put("tag", "proxy")))
                    .put("route", JSONObject().put("final", "proxy"))
                // The built configuration must pass Libbox.checkConfig.
                Libbox.checkConfig(configuration.toString())
            }
        }
        val vpnState = VpnController.state.collectAsState()
        val state by vpnState
        val loadingState = remember { mutableStateOf(true) }
        val loading by loadingState
        val busyState = remember { mutableStateOf(false) }
        var busy by busyState
        val replacingLinkState = remember { mutableStateOf(false) }
        val replacingLink by replacingLinkState
        // Starts from the lifecycle's current state, because the observer only sees later events.
        val foregroundState = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
        var foreground by foregroundState
        val noticeState = remember { mutableStateOf<Notice?>(null) }
        var notice by noticeState
        val refreshJobState = remember { mutableStateOf<Job?>(null) }
        val refreshJob by refreshJobState
        val resettingState = remember { mutableStateOf(false) }
        var resetting by resettingState
        // The onboarding and scan values use rememberSaveable and survive recreation, while the
        // other states here start over.
        val onboardingVersionState = rememberSaveable { mutableLongStateOf(0) }
        val onboardingVersion by onboardingVersionState
        val pendingScanState = rememberSaveable { mutableStateOf<String?>(null) }
        var pendingScan by pendingScanState
        // Bumping this changes state even when the same link is scanned again and pendingScan
        // keeps an equal value.
        var scanReviewVersion by rememberSaveable { mutableLongStateOf(0) }

        fun showNotice(text: String) = noticeState.showNotice(text)
        // Binds the member refresh to this composition's states and scope.
        fun refresh(source: String? = snapshot.source, replace: Boolean = false, automatic: Boolean = false) =
            this@MainActivity.refresh(
                backgroundScope, snapshotState, resettingState, busyState, operationGenerationState, diagnostics,
                replacingLinkState, repository, store, onboardingVersionState, noticeState, refreshJobState,
                source, replace, automatic,
            )

        fun reset() {
            // Reset is refused while any update install, manual update or storage permission step
            // is in progress.
            if (resetting || installRequest != null || update.installing || update.manual ||
                update.phase == UpdatePhase.NEEDS_STORAGE_PERMISSION
            ) {
                showNotice("Дождитесь завершения операции обновления и повторите попытку.")
                return
            }
            // Returns false when the controller cannot start a reset now; nothing has been changed
            // at that point.
            if (!VpnController.beginApplicationReset()) {
                showNotice("Дождитесь завершения текущей операции и повторите попытку.")
                return
            }
            // Order matters: the parked admission is dropped and the generation is bumped before
            // cancelling, so an in-flight import or mode switch cannot apply its result once the
            // reset has begun.
            pendingVpnAdmission = null
            resetting = true
            operationGeneration++
            repository.cancelUpdate()
            refreshJob?.cancel()
            busy = true
            // The reset must complete even if the composition goes away.
            backgroundScope.launch(NonCancellable) {
                ResetApplication(
                    diagnostics, this@MainActivity, repository, store, pendingScanState, snapshotState,
                    noticeState, busyState, replacingLinkState, resettingState, ::showNotice,
                ).run()
            }
        }

        fun selectMode(selectedMode: SelectedMode) {
            // The store is still written, but a reset or newer import in the meantime keeps this
            // result out of the snapshot.
            val selectionGeneration = operationGeneration
            backgroundScope.launch {
                modeSwitchJob(selectionGeneration, this@MainActivity, selectedMode, store, operationGenerationState, snapshotState)
            }
        }

        // This captures the generation in the same way as selectMode.
        fun changeRouting(selectedRouting: RoutingMode) {
            val routingGeneration = operationGeneration
            backgroundScope.launch {
                routingSwitchJob(routingGeneration, this@MainActivity, selectedRouting, store, operationGenerationState, snapshotState)
            }
        }

        LaunchedEffect(incomingLink) {
            val link = incomingLink ?: return@LaunchedEffect
            // Clearing it re-runs this effect with null, and that run returns at once.
            incomingLink = null
            // A null result means the link was rejected.
            val normalized = subscriptionLink(link, false)
            if (normalized == null) {
                // The error is recorded only when the app epoch can be read. The notice is shown
                // either way.
                val currentAppEpoch = runCatching { diagnostics.currentAppEpoch() }.getOrNull()
                if (currentAppEpoch != null) {
                    backgroundScope.launch(Dispatchers.IO) { recordLinkError(diagnostics, currentAppEpoch) }
                }
                showNotice("Некорректная ссылка подписки.")
            } else if (replacingLink || resetting || VpnController.isApplicationReset) {
                showNotice("Дождитесь окончания операции и повторите попытку.")
            } else {
                // Queue the normalized link for review in the UI.
                pendingScan = normalized
                scanReviewVersion++
            }
        }
        DisposableEffect(Unit) {
            // This routes VPN permission notices from the result callback into this composition.
            permissionNotice = ::showNotice
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    foreground = true
                    updater.setForeground(true)
                    // The automatic refresh is skipped while the initial snapshot is still
                    // loading.
                    if (!loading) refresh(automatic = true)
                }
                if (event == Lifecycle.Event.ON_STOP) {
                    foreground = false
                    updater.setForeground(false)
                }
                // Only start and stop are recorded as diagnostic events.
                val appEvent = when (event) {
                    Lifecycle.Event.ON_START -> AppDiagnosticEvent.APP_FOREGROUND
                    Lifecycle.Event.ON_STOP -> AppDiagnosticEvent.APP_BACKGROUND
                    else -> null
                }
                if (appEvent != null) {
                    val currentAppEpoch = runCatching { diagnostics.currentAppEpoch() }.getOrNull()
                    if (currentAppEpoch != null) {
                        backgroundScope.launch(Dispatchers.IO) {
                            recordAppEvent(
                                diagnostics,
                                currentAppEpoch,
                                appEvent,
                            )
                        }
                    }
                }
            }
            lifecycle.addObserver(observer)
            // The effect's disposal result is built from the activity, the observer and the
            // repository.
            ApplicationDisposable(this@MainActivity, observer, repository)
        }
        LaunchedEffect(Unit) {
            // This runs once per composition to fill the snapshot and the loading flag.
            loadInitialSnapshot(
                store, snapshotState, noticeState, loadingState, this@MainActivity, backgroundScope, resettingState,
                busyState, operationGenerationState, diagnostics, replacingLinkState, repository, onboardingVersionState,
                refreshJobState,
            )
        }
        // It restarts every time foreground flips, so its work is bound to the current foreground
        // state.
        LaunchedEffect(foreground) {
            refreshWhileForeground(
                foregroundState, this@MainActivity, backgroundScope, snapshotState, resettingState, busyState,
                operationGenerationState, diagnostics, replacingLinkState, repository, store, onboardingVersionState,
                noticeState, refreshJobState,
            )
        }
        // A VPN error is shown whenever the error value changes.
        LaunchedEffect(state.error) {
            showVpnError(vpnState, noticeState)
        }
        // Keyed on the request id and resetting, so a new request or the end of a reset re-runs
        // it.
        LaunchedEffect(installRequest?.id, resetting) {
            val request = installRequest ?: return@LaunchedEffect
            if (resetting || VpnController.isApplicationReset) return@LaunchedEffect
            // Launch only while resumed, and only if the request is still the current one.
            lifecycle.withResumed { InstallRequestLauncher(updater, request, this@MainActivity)() }
        }
        LaunchedEffect(update.phase) {
            if (update.phase == UpdatePhase.NEEDS_STORAGE_PERMISSION) {
                // The grant or refusal comes back through updateStoragePermission to the updater.
                updateStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        // This re-runs when either the phase or the message changes.
        LaunchedEffect(update.phase, update.message) {
            showUpdateError(updateState, noticeState)
        }
        SolroDexApp(
            snapshot,
            state,
            loading,
            busy,
            replacingLink,
            foreground,
            notice,
            ::showNotice,
            { notice = null },
            { refresh() },
            { link -> refresh(link, replace = true) },
            CancelReplaceAction(repository, replacingLinkState, operationGenerationState, refreshJobState, busyState),
            { requestConnect(snapshot) },
            {
                // User intent is stronger than an already-granted in-flight admission.
                pendingVpnAdmission = null
                VpnController.disconnect(this@MainActivity)
            },
            ::selectMode,
            ::changeRouting,
            { VpnController.testPing() },
            pendingScan,
            scanReviewVersion,
            onboardingVersion,
            ::reset,
            { updater.check(true) },
        )
        // Update dialogs are hidden for the whole duration of a reset.
        if (!resetting) {
            AppUpdateDialogs(
                update,
                DownloadAction(updater),
                LaterAction(updater),
                AppUpdaterDismiss(updater),
                AppUpdaterRetry(updater),
                AppUpdaterOpenDownloads(updater),
                AppUpdaterOpenReleasePage(updater),
                AppUpdaterInstall(updater),
            )
        }
    }

    companion object {
        private const val PENDING_SUBSCRIPTION_LINK = "pending-subscription-link"
        private const val PENDING_VPN_PERMISSION = "pending-vpn-permission"
        // Tells a recreated Activity in this process apart from one restored after process death.
        private val processIdentity: String = UUID.randomUUID().toString()
    }
}

/**
 * The nanoTime stamp makes each call a distinct Notice, even when the same text repeats. JvmName
 * keeps this extension from clashing on the JVM with the top-level showNotice taking the same
 * parameters.
 */
@JvmName("showNoticeIn")
internal fun MutableState<Notice?>.showNotice(text: String) { value = Notice(System.nanoTime(), text) }

internal fun showNotice(noticeState: MutableState<Notice?>, text: String) = noticeState.showNotice(text)

/**
 * Works only while a replace import is running, and otherwise returns without changing anything.
 */
internal fun cancelReplace(
    repository: SubscriptionRepository,
    replacingState: MutableState<Boolean>,
    operationGenerationState: MutableLongState,
    refreshJobState: MutableState<Job?>,
    busyState: MutableState<Boolean>,
) {
    var replacingLink by replacingState
    var operationGeneration by operationGenerationState
    val refreshJob by refreshJobState
    var busy by busyState
    if (!replacingLink) return
    // Invalidate the running import so its late results are ignored.
    operationGeneration++
    repository.cancelUpdate()
    refreshJob?.cancel()
    // The flags are cleared here because the cancelled job's finally sees a different generation
    // and leaves them untouched.
    replacingLink = false
    busy = false
}
