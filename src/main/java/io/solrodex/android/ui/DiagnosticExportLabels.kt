/*
 * Two fixed captions, for sending a file and for saving one, kept as RowScope composable lambdas
 * that a button can take directly as content.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches content slots such as Button's, which place children in a Row.
 */
internal val ShareLabel: @Composable RowScope.() -> Unit = {
            Text("Отправить файл")
        }

internal val SaveLabel: @Composable RowScope.() -> Unit = {
            Text("Скачать файл")
        }
