/*
 * Fixed button captions, each stored once as a top-level RowScope composable lambda, so a button
 * can take one directly as its content slot instead of building a new lambda at each call site.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val holds one lambda that captures nothing, so every caller shares the same instance and
 * reading it never allocates.
 */
internal val downloadLabel: @Composable RowScope.() -> Unit = {
            Text("Скачать")
        }

/**
 * Every caption is a literal rather than a string resource, so it does not follow the device
 * locale.
 */
internal val installLabel: @Composable RowScope.() -> Unit = {
            Text("Установить")
        }

internal val retryLabel: @Composable RowScope.() -> Unit = {
            Text("Повторить")
        }

/**
 * Same label as the val further down, but a separate lambda: editing one leaves the other
 * unchanged.
 */
internal val confirmCloseLabel: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

internal val laterLabel: @Composable RowScope.() -> Unit = {
            Text("Позже")
        }

internal val dismissCloseLabel: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

internal val openDownloadsLabel: @Composable RowScope.() -> Unit = {
                    Text("Открыть загрузки")
                }

internal val openReleasePageLabel: @Composable RowScope.() -> Unit = {
                    Text("Открыть страницу релиза")
                }
