/*
 * Renders two buttons that export the diagnostic log: one shares it through the system chooser,
 * and the other writes it to a location the user picks. Both buttons first call the exporter's
 * prepare on the IO dispatcher and treat a zero-length file as nothing to export. Saving is split
 * in two steps: the button stores the prepared file's path and opens the create-document picker,
 * then the picker's result callback copies that file to the chosen URI. Three pieces of state form
 * one busy flag that disables both buttons while any step runs, and every failure is reported
 * through notice instead of being thrown.
 */
package io.solrodex.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// User-initiated share / save-as for the diagnostic log bundle.
@Composable
internal fun DiagnosticExportActions(notice: (String) -> Unit) {
    val context = LocalContext.current
    // The exporter is rebuilt only when the context changes, not on every recomposition.
    val exporter = remember(context) { DiagnosticExport(context) }
    val scope = rememberCoroutineScope()
    // These flags use plain remember, so they reset on configuration change, unlike
    // pendingSavePath.
    var preparing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Path of the prepared log file while the system save picker is open; saved across configuration changes.
    var pendingSavePath by rememberSaveable { mutableStateOf<String?>(null) }

    // The callback gets a null uri when the user dismisses the picker.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val source = pendingSavePath?.let(::File)
        // Cleared before the null check so the buttons re-enable whether or not a location was
        // chosen.
        pendingSavePath = null
        if (uri != null && source != null) {
            saving = true
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { exporter.save(source, uri) }
                    notice("Файл сохранён на устройство.")
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    notice("Не удалось сохранить файл. Попробуйте выбрать другую папку.")
                } finally {
                    saving = false
                }
            }
        }
    }
    // The buttons stay disabled while the picker is open, because pendingSavePath is still set.
    val busy = preparing || saving || pendingSavePath != null

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            enabled = !busy,
            onClick = {
                preparing = true
                scope.launch {
                    try {
                        val file = withContext(Dispatchers.IO) { exporter.prepare() }
                        // An empty file means there is nothing to share, so the chooser is not
                        // opened.
                        if (file.length() == 0L) {
                            notice("Пока нет данных для отправки.")
                        } else {
                            try {
                                context.startActivity(Intent.createChooser(exporter.shareIntent(file), "Отправить файл"))
                            } catch (_: Exception) {
                                notice("Не удалось открыть отправку файла.")
                            }
                        }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (_: Exception) {
                        notice("Не удалось подготовить файл логов. Попробуйте ещё раз.")
                    } finally {
                        preparing = false
                    }
                }
            },
        ) { ShareLabel() }
        OutlinedButton(
            enabled = !busy,
            onClick = {
                preparing = true
                scope.launch {
                    try {
                        val file = withContext(Dispatchers.IO) { exporter.prepare() }
                        if (file.length() == 0L) {
                            notice("Пока нет данных для отправки.")
                        } else {
                            // The path is stored before the launch so that the result callback can
                            // find the file.
                            pendingSavePath = file.absolutePath
                            try {
                                // The suggested name ends in the current epoch milliseconds, so
                                // repeated saves get distinct names.
                                saveLauncher.launch("vipin-logs-${System.currentTimeMillis()}.txt")
                            } catch (_: Exception) {
                                // If the picker could not open, no callback will clear the path,
                                // so it is cleared here to lift busy.
                                pendingSavePath = null
                                notice("Не удалось открыть выбор папки для сохранения.")
                            }
                        }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (_: Exception) {
                        notice("Не удалось подготовить файл логов. Попробуйте ещё раз.")
                    } finally {
                        preparing = false
                    }
                }
            },
        ) { SaveLabel() }
    }
    // Progress text is shown below the buttons while preparing or saving is true.
    if (preparing) Text("Подготовка файла…")
    if (saving) Text("Сохранение файла…")
}
