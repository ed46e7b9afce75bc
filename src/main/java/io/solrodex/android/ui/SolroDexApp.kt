/*
 * Builds the whole app screen in Compose, layering several parts in one Box: a scrolling main
 * column with the VPN card, mode row, routing choice, subscription blocks and link form, then a
 * bottom mode sheet, full-page destinations and a notice banner, with dialogs composed after the
 * Box. Navigation is a single Destination state. One shared back action serves both the system
 * BackHandler and the on-screen back buttons. All data arrives as parameters and every change
 * leaves through callbacks. Only view state lives here: open dialogs, sheet positions and
 * acknowledged version counters. The subscription document's blocks drive most content, and the
 * open lambda routes their action type strings.
 */
package io.solrodex.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.solrodex.android.R
import io.solrodex.android.data.RoutingMode
import io.solrodex.android.data.SelectedMode
import io.solrodex.android.data.Snapshot
import io.solrodex.android.data.SubscriptionUIAction
import io.solrodex.android.data.SubscriptionUIBlock
import io.solrodex.android.data.SubscriptionUIButton
import io.solrodex.android.vpn.VpnController
import io.solrodex.android.vpn.VpnPhase
import io.solrodex.android.vpn.VpnUiState
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These three feed the theme's primary, secondary and outlineVariant slots, and Accent and
 * Secondary are also used directly for text and button colours below.
 */
internal val Accent = Color(0xFF2962FF)
internal val Secondary = Color(0xFF6B7280)
internal val Separator = Color(0xFFE3E6EB)

/** Pages drawn over the main screen; back from a legal document returns to the settings. */
internal sealed interface Destination {
    data object Main : Destination
    data object Logs : Destination
    data object Settings : Destination
    // The title is both the heading and the key handed to LegalDocumentContent; the settings list
    // and the onboarding privacy button build these.
    data class Legal(val title: String) : Destination
    // The id is matched against the subscription document's pages; if no page has it, only the
    // back button is drawn.
    data class Page(val id: String) : Destination
}

/**
 * Back: a page returns towards the main screen; on the main screen it closes the link form and
 * cancels a running replacement.
 */
internal fun dismiss(
    cancelReplacement: () -> Unit,
    destination: MutableState<Destination>,
    linkReplaceOpen: MutableState<Boolean>,
) {
    // Logs, Settings and Page all fall to the else branch and go straight back to Main.
    when (destination.value) {
        is Destination.Legal -> destination.value = Destination.Settings
        Destination.Main -> {
            cancelReplacement()
            linkReplaceOpen.value = false
        }
        else -> destination.value = Destination.Main
    }
}

/**
 * Only the three app colours override the light scheme; every other colour keeps the Material
 * default.
 */
@Composable
fun SolroDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Accent, secondary = Secondary, outlineVariant = Separator),
        content = content,
    )
}

/**
 * Title on the left and value in the secondary colour on the right, pushed apart by SpaceBetween
 * across the full width.
 */
@Composable
internal fun RoutingInfoRow(title: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, fontSize = 16.sp)
        Text(value, color = Secondary, fontSize = 16.sp)
    }
}

/** Drawn by hand, as no icon font is bundled; "left" is the back chevron. */
@Composable
internal fun NativeIcon(name: String, tint: Color, modifier: Modifier = Modifier) {
    // Any name other than "left" draws nothing, leaving an empty canvas of the given size.
    Canvas(modifier) {
        if (name == "left") {
            // The geometry scales with the canvas: on a 24px square, for example, the stroke is
            // 2.4px, the tip sits at (8.4, 12) and the arms end at x 15.6, y 4.8 and 19.2, forming
            // a "<".
            val stroke = size.width / 10
            val tip = Offset(size.width * 0.35f, size.height / 2)
            drawLine(tint, Offset(size.width * 0.65f, size.height * 0.2f), tip, stroke, StrokeCap.Round)
            drawLine(tint, tip, Offset(size.width * 0.65f, size.height * 0.8f), stroke, StrokeCap.Round)
        }
    }
}

@Composable
fun SolroDexApp(
    snapshot: Snapshot,
    state: VpnUiState,
    loading: Boolean,
    busy: Boolean,
    replacingLink: Boolean,
    foreground: Boolean,
    notice: Notice?,
    showNotice: (String) -> Unit,
    dismissNotice: () -> Unit,
    refresh: () -> Unit,
    replaceLink: (String) -> Unit,
    cancelReplacement: () -> Unit,
    connect: () -> Unit,
    disconnect: () -> Unit,
    selectMode: (SelectedMode) -> Unit,
    changeRouting: (RoutingMode) -> Unit,
    testPing: () -> Unit,
    pendingScan: String?,
    scanReviewVersion: Long,
    onboardingVersion: Long,
    reset: () -> Unit,
    checkUpdates: () -> Unit,
) {
    // Destination and the link form flag are kept as MutableState objects, not only as delegates,
    // so the dismiss action can write them from outside this composable.
    val destinationState = remember { mutableStateOf<Destination>(Destination.Main) }
    var destination by destinationState
    val linkReplaceOpenState = remember { mutableStateOf(false) }
    var linkReplaceOpen by linkReplaceOpenState
    val back = SolroDexAppDismissAction(cancelReplacement, destinationState, linkReplaceOpenState)
    // Back is intercepted only when it has something to undo; on the main screen with no form open
    // and no replacement running, system back passes through to the activity.
    BackHandler(destination != Destination.Main || linkReplaceOpen || replacingLink, back)
    // Both counters are saveable, so an acknowledged scan or onboarding stays acknowledged across
    // recreation. A dialog shows while the incoming version differs: with scanReviewVersion 3 and
    // reviewedScan 2 the scan dialog appears, and any of its buttons sets 3, hiding it until
    // version 4 arrives.
    var reviewedScan by rememberSaveable { mutableLongStateOf(0L) }
    var seenOnboarding by rememberSaveable { mutableLongStateOf(0L) }
    // Holds a block id set by an openBlock action; the dialog below shows only when that id names
    // a block of type actionSheet.
    var openSheet by remember { mutableStateOf<String?>(null) }
    var whereLink by remember { mutableStateOf(false) }
    var documentation by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val pageScroll = rememberScrollState()
    // For both sheets, false means collapsed and true expanded; the mode sheet gets its anchors
    // from its own measured height further down.
    val modeSheet = remember { AnchoredDraggableState(false) }
    val vpnSheet = remember { AnchoredDraggableState(false) }
    // This fling behaviour is handed to settleSheet when a drag on the mode sheet ends.
    val fling = AnchoredDraggableDefaults.flingBehavior(modeSheet)
    val document = snapshot.uiDocument
    // A null action, an unknown type, or openScreen without a targetId does nothing; external
    // links run in a coroutine from the composition scope.
    val open: (SubscriptionUIAction?) -> Unit = { action ->
        when (action?.type) {
            "openScreen" -> action.targetId?.let { destination = Destination.Page(it) }
            "openBlock" -> openSheet = action.targetId
            "openExternalUrl" -> scope.launch { openLinkAction(uriHandler, action, showNotice) }
        }
    }

    // Children later in this Box draw on top, so the order main column, mode sheet, full page,
    // notice keeps the banner above everything.
    Box(Modifier.fillMaxSize().background(Color.White).safeDrawingPadding()) {
        // pageScroll is shared with the VPN card's toggle, which scrolls this column to its end
        // after expanding the card.
        if (destination == Destination.Main) Column(Modifier.fillMaxSize().verticalScroll(pageScroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.ic_solrodex), null, Modifier.size(32.dp))
                Text(stringResource(R.string.app_name), fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 10.dp))
            }
            // While loading, only the spinner replaces the content; the Logs and Settings buttons
            // below stay reachable.
            if (loading) {
                CircularProgressIndicator()
            } else {
                // A null source means no subscription yet, which hides the card, mode row, routing
                // choice and blocks and forces the link form.
                if (snapshot.source != null) {
                    // The trailing lambda is the card's toggle; scrollToEnd runs after
                    // toggleVpnSheet returns, in the same coroutine.
                    VpnCard(state, foreground, busy, vpnSheet, connect, disconnect, testPing) {
                        scope.launch {
                            vpnSheet.toggleVpnSheet()
                            scrollToEnd(pageScroll)
                        }
                    }
                    // The mode row exists only when the document has block04, and tapping it opens
                    // or closes the mode sheet.
                    document?.block("block04")?.let { block ->
                        Row(
                            Modifier.fillMaxWidth().clickable { scope.launch { modeSheet.toggleModeSheet() } }.padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(block.title ?: "Режим подключения", fontSize = 17.sp)
                            // Shows the selected mode's title, or a placeholder prompt when no
                            // mode is selected.
                            Text(snapshot.selectedMode?.let(snapshot::modeTitle) ?: "Выберите режим", color = Accent, fontSize = 17.sp)
                        }
                    }
                    Text("Роутинг", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    // One radio row per RoutingMode entry. The RadioButton has no click handler of
                    // its own, so only the row's selectable handles taps, and both are disabled
                    // unless state.canSwitch holds.
                    RoutingMode.entries.forEach { mode ->
                        Row(
                            Modifier.fillMaxWidth().selectable(snapshot.routingMode == mode, state.canSwitch) { changeRouting(mode) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(snapshot.routingMode == mode, null, enabled = state.canSwitch)
                            // ENABLED gets its own caption and every other entry shares the second
                            // one.
                            Text(if (mode == RoutingMode.ENABLED) "Роутинг включён" else "Российские сайты через VPN")
                        }
                    }
                    routingInfo()
                    // Hidden blocks are skipped, and a block's details link moves to a Page
                    // destination.
                    document?.blocks?.filter { it.visible }?.forEach { block ->
                        SubscriptionBlock(block, open) { destination = Destination.Page(it) }
                    }
                }
                // The form stays while a replacement runs, even after submit has cleared
                // linkReplaceOpen, so the spinner stays visible until replacingLink turns false.
                if (snapshot.source == null || linkReplaceOpen || replacingLink) {
                    // A cancel button is offered only when replacing an existing link; on first
                    // setup there is nothing to return to. Cancel runs the back action, which on
                    // Main cancels the replacement and closes the form.
                    LinkForm(replacingLink, back.takeIf { linkReplaceOpen || replacingLink }) { link ->
                        replaceLink(link)
                        linkReplaceOpen = false
                    }
                } else {
                    Row {
                        TextButton(onClick = { linkReplaceOpen = true }) { Text("Заменить ссылку") }
                        // Refreshing is disabled while busy, so a second refresh cannot be started
                        // over a running one.
                        TextButton(onClick = refresh, enabled = !busy) { Text("Обновить подписку") }
                    }
                }
                if (snapshot.source == null) {
                    TextButton(onClick = { whereLink = true }, content = whereLinkLabel)
                }
                // This bar sits under the loading check, so it shows only once loading has
                // finished.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // These two buttons sit outside the loading branch, so the logs and settings are
            // reachable even while the snapshot loads.
            TextButton(onClick = { destination = Destination.Logs }, modifier = Modifier.fillMaxWidth(), content = logsLabel)
            TextButton(onClick = { destination = Destination.Settings }, modifier = Modifier.fillMaxWidth(), content = settingsLabel)
        }

        // The sheet is composed from the moment it is asked to open until it has settled closed,
        // so its closing animation still draws. It also vanishes while another destination covers
        // Main, keeping its open state for the return.
        if (destination == Destination.Main && document != null && (modeSheet.currentValue || modeSheet.targetValue)) {
            // A tap on the dimmed backdrop closes the sheet.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable { scope.launch { modeSheet.hideModeSheet() } })
            // Anchors follow the measured height: false places the sheet its full height below its
            // resting place, off screen, and true at offset 0. The current target is kept, and a
            // NaN offset before anchors exist is drawn as 0.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .onSizeChanged { modeSheet.updateAnchors(DraggableAnchors { false at it.height.toFloat(); true at 0f }, modeSheet.targetValue) }
                    .offset { IntOffset(0, modeSheet.offset.takeUnless(Float::isNaN)?.roundToInt() ?: 0) }
                    .draggable(rememberDraggableState { modeSheet.dispatchRawDelta(it) }, Orientation.Vertical, onDragStopped = { velocity ->
                        modeSheet.anchoredDrag { anchors -> settleSheet(fling, modeSheet, velocity, 1f, this, anchors) }
                    })
                    .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .padding(16.dp),
            ) {
                // Only the ids option01 and option02 map to a mode; any other item gets null and
                // can never be tapped.
                val block = document.block("block04")
                Text(block?.title ?: "Режим подключения", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                block?.items?.filter { it.visible }?.forEach { item ->
                    val mode = when (item.id) {
                        "option01" -> SelectedMode.VLESS
                        "option02" -> SelectedMode.TURN
                        else -> null
                    }
                    // A row responds only when it maps to a mode, its state is "available" and the
                    // VPN state allows selecting a mode; the selection is sent before the sheet
                    // starts hiding.
                    Row(
                        Modifier.fillMaxWidth().clickable(mode != null && item.state == "available" && state.canSelectMode) {
                            selectMode(mode ?: return@clickable)
                            scope.launch { modeSheet.hideModeSheet() }
                        }.padding(vertical = 10.dp),
                    ) {
                        // The selected artwork marks the row whose mode equals the snapshot's
                        // selected mode.
                        val art = if (mode != null && mode == snapshot.selectedMode) R.drawable.mode_selected else R.drawable.mode_unselected
                        Image(painterResource(art), null, Modifier.size(24.dp))
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(item.title, fontSize = 17.sp)
                            item.text?.takeIf(String::isNotBlank)?.let { Text(it, color = Secondary) }
                            item.stateText?.let { Text(it, color = Secondary) }
                            // Opening a details page leaves Main, which hides the sheet without
                            // closing it, so it is still open on return.
                            item.detailsPageId?.let { page ->
                                Box(Modifier.clickable { destination = Destination.Page(page) }) { detailsLabel() }
                            }
                            ActionButtons(item.buttons, open)
                        }
                    }
                }
                // Cancel only hides the sheet and leaves the selected mode unchanged.
                TextButton(onClick = { scope.launch { modeSheet.hideModeSheet() } }, content = modeSheetCancelLabel)
            }
        }

        // Covers the main column with an opaque page, and FullPageEventHandler is installed with a
        // Unit key, so it is never restarted.
        if (destination != Destination.Main) {
            Column(Modifier.fillMaxSize().background(Color.White).pointerInput(Unit, FullPageEventHandler)) {
                // Uses the same back action as system back, so Legal returns to Settings and
                // everything else returns to Main.
                TextButton(onClick = back, content = backLabel)
                // Binding current lets the Legal and Page branches read their properties through a
                // smart cast.
                when (val current = destination) {
                    Destination.Logs -> LogsPage(showNotice)
                    Destination.Settings -> Column(
                        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Настройки приложения", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        OutlinedButton(onClick = checkUpdates) { Text("Проверить обновления") }
                        TextButton(onClick = { documentation = true }, content = documentationLabel)
                        // Each title becomes a Legal destination, and back from it returns here to
                        // Settings.
                        listOf("Конфиденциальность", "Исходный код", "Лицензии").forEach { title ->
                            TextButton(onClick = { destination = Destination.Legal(title) }) { Text(title) }
                        }
                        OutlinedButton(onClick = { confirmReset = true }, content = resetAppLabel)
                    }
                    is Destination.Legal -> LegalDocumentContent(current.title, showNotice)
                    is Destination.Page -> document?.pages?.firstOrNull { it.id == current.id }?.let { page ->
                        Column(Modifier.verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text(page.title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            Text(page.text, fontSize = 17.sp, lineHeight = 24.sp)
                        }
                    }
                    // Never taken, since this column exists only off Main, but it keeps the when
                    // exhaustive.
                    Destination.Main -> Unit
                }
            }
        }

        // rememberUpdatedState lets the gesture coroutine, keyed only on the notice id, call the
        // newest dismissNotice without restarting; a new notice id restarts swipe detection.
        notice?.let { current ->
            val dismissLatest by rememberUpdatedState(dismissNotice)
            Row(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp)
                    .background(Color(0xFF1F2937), RoundedCornerShape(12.dp))
                    .pointerInput(current.id) { awaitEachGesture { awaitSwipeDismiss { dismissLatest() } } }
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(current.text, color = Color.White, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
                // The close button calls dismissNotice directly, so it needs no updated-state
                // wrapper.
                TextButton(onClick = dismissNotice, content = noticeCloseLabel)
            }
        }
    }

    // Any button clears openSheet before dispatching its action, so an openBlock action replaces
    // this sheet with the next one instead of stacking.
    document?.block(openSheet ?: "")?.takeIf { it.type == "actionSheet" }?.let { sheet ->
        AlertDialog(
            onDismissRequest = { openSheet = null },
            confirmButton = { TextButton(onClick = { openSheet = null }, content = closeLabel) },
            title = { Text(sheet.title.orEmpty()) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    sheet.subtitle?.let { Text(it, color = Secondary) }
                    sheet.text?.let { Text(it) }
                    ActionButtons(sheet.buttons) { action ->
                        openSheet = null
                        open(action)
                    }
                }
            },
        )
    }
    // Confirming records the version before starting the replacement, so a recomposition during
    // replacement cannot show the dialog again.
    if (pendingScan != null && scanReviewVersion != reviewedScan) {
        AlertDialog(
            onDismissRequest = { reviewedScan = scanReviewVersion },
            confirmButton = {
                TextButton(onClick = {
                    reviewedScan = scanReviewVersion
                    replaceLink(pendingScan)
                }, content = scanConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { reviewedScan = scanReviewVersion }, content = scanCancelLabel) },
            title = { Text("Добавить подписку?") },
            text = { Text(pendingScan) },
        )
    }
    // Every exit marks this onboarding version seen; the privacy button also goes straight to that
    // Legal document.
    if (onboardingVersion != seenOnboarding) {
        AlertDialog(
            onDismissRequest = { seenOnboarding = onboardingVersion },
            confirmButton = {
                Button(
                    onClick = { seenOnboarding = onboardingVersion },
                    colors = ButtonDefaults.buttonColors(containerColor = Accent),
                    content = onboardingConfirmLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = {
                    seenOnboarding = onboardingVersion
                    destination = Destination.Legal("Конфиденциальность")
                }, content = privacyPolicyLabel)
            },
            title = onboardingTitle,
            text = { Text("Подключение предоставляет сервер вашей подписки. Выберите режим и нажмите «Подключить VPN», затем разрешите VPN-подключение в Android.") },
        )
    }
    // An explanation dialog reached only from the button shown when no subscription exists.
    if (whereLink) {
        AlertDialog(
            onDismissRequest = { whereLink = false },
            confirmButton = { TextButton(onClick = { whereLink = false }, content = whereLinkConfirmLabel) },
            title = whereLinkTitle,
            text = whereLinkText,
        )
    }
    // Opened from the settings page; it only explains and closes.
    if (documentation) {
        AlertDialog(
            onDismissRequest = { documentation = false },
            confirmButton = { TextButton(onClick = { documentation = false }, content = closeLabel) },
            title = documentationTitle,
            text = { Text("Вставьте ссылку подписки на главном экране, выберите режим и роутинг, затем нажмите «Подключить VPN». Логи и файл диагностики — в разделе «Логи».") },
        )
    }
    // Reset runs only from the confirm button, after the dialog flag is cleared.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    reset()
                }, content = resetConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }, content = resetCancelLabel) },
            title = resetTitle,
            text = resetText,
        )
    }
}

@Composable
private fun VpnCard(
    state: VpnUiState,
    foreground: Boolean,
    busy: Boolean,
    sheet: AnchoredDraggableState<Boolean>,
    connect: () -> Unit,
    disconnect: () -> Unit,
    testPing: () -> Unit,
    toggle: () -> Unit,
) {
    // The health label reads the elapsed clock, so it is recomposed each second while connected.
    var tick by remember { mutableIntStateOf(0) }
    // The effect restarts whenever foreground or connectedness changes, so ticking runs only while
    // the app is in the foreground and connected, and stops as soon as either turns false.
    LaunchedEffect(foreground, state.phase == VpnPhase.CONNECTED) {
        while (foreground && state.phase == VpnPhase.CONNECTED) {
            delay(1_000)
            tick++
        }
    }
    // Reading tick ties now to the ticking state, so each increment recomposes this card with a
    // fresh elapsed-realtime value.
    val now = tick.let { SystemClock.elapsedRealtime() }
    // ERROR shows the state's own error text when there is one, and PREPARING and BOOTSTRAPPING
    // share one label.
    val status = when (state.phase) {
        VpnPhase.CONNECTED -> connectionHealthLabel(state, now)
        VpnPhase.DISCONNECTED -> "VPN отключён"
        VpnPhase.PREPARING, VpnPhase.BOOTSTRAPPING -> "Подготовка…"
        VpnPhase.CONNECTING -> "Подключение…"
        VpnPhase.WAITING_FOR_NETWORK -> "Ожидание сети…"
        VpnPhase.RECONNECTING -> "Переподключение…"
        VpnPhase.STOPPING -> "Отключение…"
        VpnPhase.ERROR -> state.error ?: "Не удалось подключиться"
    }
    // Tapping anywhere on the card runs the toggle from the caller, which expands or collapses the
    // details.
    Card(Modifier.fillMaxWidth().clickable(onClick = toggle)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(status, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Connect is blocked while busy; disconnect is always enabled, so a running or stuck
            // connection can always be stopped.
            if (state.isIdle) {
                Button(onClick = connect, enabled = !busy) { Text("Подключить VPN") }
            } else {
                Button(onClick = disconnect, content = disconnectLabel)
            }
            // Traffic, server, reachability and ping rows are drawn only while the sheet state has
            // settled expanded.
            if (sheet.currentValue) {
                Text("Отправлено: ${binaryBytes(state.txBytes)} · ${binaryBytes(state.txSpeed)}/с")
                Text("Получено: ${binaryBytes(state.rxBytes)} · ${binaryBytes(state.rxSpeed)}/с")
                state.server?.let { Text("Сервер: $it") }
                state.runtimeServers.forEach { row ->
                    Text("${row.label}: ${if (row.reachable) "доступен" else "недоступен"}", color = Secondary)
                }
                Text(if (state.pingLoading) "Пинг: проверка…" else "Пинг: ${state.latencyMs?.let { "$it мс" } ?: "—"}")
                // A ping test needs a live connection and is refused while a previous test is
                // still loading.
                TextButton(onClick = testPing, enabled = state.phase == VpnPhase.CONNECTED && !state.pingLoading) { Text("Проверить пинг") }
            }
        }
    }
}

@Composable
private fun SubscriptionBlock(block: SubscriptionUIBlock, open: (SubscriptionUIAction?) -> Unit, openPage: (String) -> Unit) {
    // An unrecognised block type renders nothing.
    when (block.type) {
        "card" -> Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                block.title?.let { Text(it, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                block.subtitle?.let { Text(it, color = Secondary) }
                block.text?.let { Text(it) }
                ActionButtons(block.buttons, open)
            }
        }
        "valueRow" -> Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(block.title.orEmpty(), fontSize = 17.sp)
                // The subtitle is preferred as the value, falling back to text and then to empty.
                Text(block.subtitle ?: block.text.orEmpty(), color = Secondary, fontSize = 17.sp)
            }
            ActionButtons(block.buttons, open)
        }
        "progress" -> quotaPresentation(block)?.let { quota ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(quota.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // A block for which quotaPresentation returns null is skipped entirely, and a
                // missing value or maximum counts as 0 in the usage line.
                LinearProgressIndicator(progress = { quota.fraction }, modifier = Modifier.fillMaxWidth())
                Text(quota.text)
                val unit = block.unit.orEmpty()
                Text("Использовано ${progressAmount(block.value ?: 0, unit, false)} из ${progressAmount(block.maximum ?: 0, unit, true)}", color = Secondary)
            }
        }
        "menu" -> Column {
            block.title?.let { Text(it, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
            // Menu items become full-width buttons that dispatch their own action through open.
            block.items.filter { it.visible }.forEach { item ->
                TextButton(onClick = { open(item.action) }, modifier = Modifier.fillMaxWidth()) {
                    Text(item.title, modifier = Modifier.fillMaxWidth())
                }
            }
        }
        // block04 is shown as the mode sheet; action sheets open through openBlock.
        "selectionList" -> if (block.id != "block04") Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            block.title?.let { Text(it, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
            block.items.filter { it.visible }.forEach { item ->
                Text(item.title, fontSize = 17.sp)
                item.text?.takeIf(String::isNotBlank)?.let { Text(it, color = Secondary) }
                item.stateText?.let { Text(it, color = Secondary) }
                item.detailsPageId?.let { page -> Box(Modifier.clickable { openPage(page) }) { detailsLabel() } }
                ActionButtons(item.buttons, open)
            }
        }
    }
}

@Composable
private fun ActionButtons(buttons: List<SubscriptionUIButton>, open: (SubscriptionUIAction?) -> Unit) {
    val visible = buttons.filter { it.visible }
    // Returning early emits no FlowRow at all, so a block without visible buttons gains no extra
    // space.
    if (visible.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // FlowRow wraps buttons onto new lines when they do not fit one row.
        visible.forEach { button -> OutlinedButton(onClick = { open(button.action) }) { Text(button.title) } }
    }
}

@Composable
private fun LinkForm(replacing: Boolean, cancel: (() -> Unit)?, submit: (String) -> Unit) {
    val context = LocalContext.current
    // The typed link is saveable, so it survives recreation while the form is open.
    var link by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(
        value = link,
        onValueChange = { link = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = linkPlaceholder,
        singleLine = true,
        trailingIcon = {
            // The label stays small while the touch target is at least 48dp.
            Layout(
                content = {
                    Row(Modifier.padding(horizontal = 8.dp), content = pasteLabel)
                    Box(Modifier.clickable {
                        val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                        // Only the first clip item is used, coerced to text and trimmed, and it
                        // replaces the field. A missing clipboard or an empty clip leaves the
                        // field unchanged.
                        clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.let { link = it.toString().trim() }
                    })
                },
                measurePolicy = CompactActionMeasurePolicy,
            )
        },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The submitted link is trimmed, and the button is disabled for blank input or while a
        // replacement runs.
        Button(onClick = { submit(link.trim()) }, enabled = link.isNotBlank() && !replacing) { Text("Добавить подписку") }
        if (replacing) CircularProgressIndicator(Modifier.size(24.dp))
        if (cancel != null) TextButton(onClick = cancel, content = linkCancelLabel)
    }
}

@Composable
private fun LogsPage(showNotice: (String) -> Unit) {
    val context = LocalContext.current
    // Lines come from the controller's shared log flow, so this page reflects output from the
    // whole VPN run, not only since it opened.
    val lines by VpnController.logs.collectAsState()
    val logs = remember { VisibleLogs() }
    var paused by remember { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // update must run before lines(query); the list is recomputed whenever the log lines, the
    // pause flag or the query change.
    val shown = remember(lines, paused, query) {
        logs.update(lines)
        logs.lines(query)
    }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Логи", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = logSearchPlaceholder, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // paused is copied back from logs.paused after the toggle, so it matches the buffer
            // and also re-keys the shown list.
            OutlinedButton(onClick = {
                if (paused) logs.resume() else logs.pause()
                paused = logs.paused
            }) { Text(if (paused) "Продолжить" else "Пауза") }
            // Copies exactly the filtered lines on screen, joined by newlines, not the full log.
            OutlinedButton(onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Логи Vipin", shown.joinToString("\n")))
            }, content = copyLabel)
        }
        DiagnosticExportActions(showNotice)
        LazyColumn(Modifier.fillMaxSize()) {
            // Each line is laid out lazily in a small monospace font, so long logs only build the
            // rows in view.
            items(shown) { line -> Text(line, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        }
    }
}
