package io.solrodex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val holds one lambda that captures nothing, so every caller shares the same instance and
 * reading it never allocates.
 */
internal val lambda1438553085: @Composable RowScope.() -> Unit = {
            Text("Скачать")
        }

internal val lambda550457958: @Composable RowScope.() -> Unit = {
            Text("Установить")
        }

internal val lambda65512709: @Composable RowScope.() -> Unit = {
            Text("Повторить")
        }

/**
 * Same label as the val further down, but a separate lambda: editing one leaves the other
 * unchanged.
 */
internal val lambdaNeg796916730: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

internal val lambdaNeg1098787073: @Composable RowScope.() -> Unit = {
            Text("Позже")
        }

internal val lambdaNeg1986882200: @Composable RowScope.() -> Unit = {
            Text("Закрыть")
        }

internal val lambdaNeg919300617: @Composable RowScope.() -> Unit = {
                    Text("Открыть загрузки")
                }

internal val lambda345637595: @Composable RowScope.() -> Unit = {
                    Text("Открыть страницу релиза")
                }
