/*
 * Shows the app-update flow as a single Material 3 alert dialog built entirely from an
 * UpdateUiState snapshot and callbacks supplied by the caller. The phase picks the title, the
 * confirm and dismiss buttons, and the scrollable body. The composable keeps no state of its own
 * apart from the scroll position. The caller must recompose it with new state as the update moves
 * on, and every button only invokes its callback.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.solrodex.android.update.UpdatePhase
import io.solrodex.android.update.UpdateUiState
import java.util.Locale

@Composable
fun AppUpdateDialogs(
    state: UpdateUiState,
    download: () -> Unit,
    later: () -> Unit,
    dismiss: () -> Unit,
    retry: () -> Unit,
    openDownloads: () -> Unit,
    openPage: () -> Unit,
    install: () -> Unit = {}
) {
    // Returning early means a state with manual false never shows a dialog, and the IDLE phase
    // hides it even when manual is true.
    if (!state.manual || state.phase == UpdatePhase.IDLE) return
    val title = when (state.phase) {
        // When the manifest is null, the title still renders, with an empty version instead of
        // "null".
        UpdatePhase.AVAILABLE -> "Доступна версия ${state.manifest?.versionName.orEmpty()}"
        UpdatePhase.CHECKING -> "Проверка обновлений"
        UpdatePhase.DOWNLOADING -> "Загрузка обновления"
        UpdatePhase.VERIFYING -> "Проверка APK"
        UpdatePhase.NEEDS_STORAGE_PERMISSION -> "Сохранение обновления"
        UpdatePhase.READY -> "Обновление готово"
        UpdatePhase.ERROR -> "Не удалось обновить приложение"
        else -> "Обновления"
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            when (state.phase) {
                UpdatePhase.AVAILABLE -> TextButton(onClick = download) { Text("Обновить") }
                // Disabling the button while installing blocks repeated taps. The default install
                // lambda does nothing.
                UpdatePhase.READY -> TextButton(onClick = install, enabled = !state.installing) { Text("Установить") }
                UpdatePhase.ERROR -> TextButton(onClick = retry) { Text("Повторить") }
                else -> TextButton(onClick = dismiss) { Text("Закрыто") }
            }
        },
        dismissButton = {
            when (state.phase) {
                UpdatePhase.AVAILABLE -> TextButton(onClick = later) { Text("Позже") }
                // The other phases besides AVAILABLE get no dismiss button and rely only on the
                // close button in the confirm slot.
                UpdatePhase.READY, UpdatePhase.ERROR -> TextButton(onClick = dismiss) { Text("Закрыто") }
                else -> Unit
            }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (state.phase) {
                    UpdatePhase.AVAILABLE -> {
                        // ifBlank turns blank notes into null, so empty or whitespace-only notes
                        // fall back to the generic text just like missing notes.
                        Text(state.manifest?.notes?.ifBlank { null } ?: "Доступна новая версия Vipin VPN.")
                        Text("APK будет проверен перед сохранением. Установку нужно подтвердить в Android.")
                    }
                    UpdatePhase.CHECKING, UpdatePhase.VERIFYING, UpdatePhase.NEEDS_STORAGE_PERMISSION -> {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                        // A message supplied in the state takes priority. Otherwise VERIFYING gets
                        // its own text and the other two phases get a generic wait text.
                        Text(state.message ?: if (state.phase == UpdatePhase.VERIFYING) {
                            "Проверяем SHA-256, пакет, версию и подпись APK."
                        } else {
                            "Подождите немного…"
                        })
                    }
                    UpdatePhase.DOWNLOADING -> {
                        val progress = state.progress
                        if (progress == null) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        } else {
                            // Progress is read as a percentage, so 45 becomes 0.45 of the bar. A
                            // null progress shows the indeterminate bar above instead.
                            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                        }
                        val downloaded = state.downloadedBytes.megabytes()
                        // With a known total the text reads like "3.2 из 10.0 МБ". With no total
                        // it is just "3.2 МБ".
                        val total = state.totalBytes?.let { " из ${it.megabytes()} МБ" } ?: " МБ"
                        Text(downloaded + total)
                        progress?.let { Text("$it %") }
                    }
                    else -> {
                        state.message?.let { Text(it) }
                        if (state.phase == UpdatePhase.READY) {
                            state.fileName?.let { Text(it) }
                            // The downloads-folder button appears only when a file name is known,
                            // and it stays disabled during installation like the install button.
                            if (state.fileName != null) {
                                TextButton(onClick = openDownloads, enabled = !state.installing) { Text("Открыть папку загрузок") }
                            }
                        }
                    }
                }
                // This button is added after the per-phase body, and only in ERROR when the
                // manifest carries a page URL.
                if (state.phase == UpdatePhase.ERROR && state.manifest?.pageUrl != null) {
                    TextButton(onClick = openPage) { Text("Открыть страницу загрузки") }
                }
            }
        }
    )
}

/**
 * Dividing by 1,048,576 and formatting to one decimal in the default locale turns 1572864 bytes
 * into "1.5", or "1,5" where the locale uses a decimal comma.
 */
private fun Long.megabytes(): String = "%.1f".format(Locale.getDefault(), this / (1024.0 * 1024.0))
