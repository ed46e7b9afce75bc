/*
 * Top-level composable lambdas that each emit fixed Russian UI text, some with set sizes, colors,
 * padding or scrolling, for screens to pass as content slots. Those with a RowScope receiver can
 * only be invoked inside a row scope, which matches the Material 3 button content slot, while the
 * plain ones fit slots such as dialog titles, dialog bodies and field placeholders. The lambdas
 * hold no state and need no call order. Each val is created once, so every caller reuses the same
 * lambda instance.
 */
package io.solrodex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver is required by the type, but the body never uses any row-specific
 * modifier.
 */
internal val resetAppLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить приложение")
    }

internal val resetConfirmLabel: @Composable RowScope.() -> Unit = {
                            Text("Сбросить")
                        }

/**
 * The same cancel text also appears in the vals at 62 and 92; they are separate values, so editing
 * one leaves the others unchanged.
 */
internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val resetTitle: @Composable () -> Unit = {
                    Text("Сбросить приложение?")
                }

/**
 * The body is long, so verticalScroll with a remembered scroll state lets it scroll when its slot
 * is shorter than the text. The scroll position is kept across recompositions wherever the lambda
 * is invoked.
 */
internal val resetText: @Composable () -> Unit = {
                    Text(
                        "VPN будет отключён. Подписка, конфигурации и ключи, настройки, кеш и журналы будут удалены. Идентификатор устройства, решения о доступе и данные обновления приложения сохранятся.",
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                }

internal val whereLinkConfirmLabel: @Composable RowScope.() -> Unit = {
                            Text("Понятно")
                        }

internal val whereLinkTitle: @Composable () -> Unit = {
                    Text("Где взять ссылку?")
                }

internal val whereLinkText: @Composable () -> Unit = {
                    Text(
                        "Укажите ссылку вашего или выбранного сервера подписки. Vipin — клиент и не продаёт подключения.",
                    )
                }

internal val scanConfirmLabel: @Composable RowScope.() -> Unit = {
                            Text("Подключить")
                        }

internal val scanCancelLabel: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val onboardingTitle: @Composable () -> Unit = {
            Text("Перед подключением")
        }

internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
                    Text("Политика конфиденциальности")
                }

/**
 * The explicit 16.sp overrides whatever size the surrounding text style supplies, so the
 * placeholder keeps that size in any field.
 */
internal val linkPlaceholder: @Composable () -> Unit = {
                    Text(
                        "Вставьте ссылку",
                        fontSize = 16.sp,
                    )
                }

internal val pasteLabel: @Composable RowScope.() -> Unit = {
                            Text(
                                "Вставить",
                                fontSize = 14.sp,
                            )
                        }

internal val disconnectLabel: @Composable RowScope.() -> Unit = {
                    Text("Отключить VPN")
                }

internal val linkCancelLabel: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val whereLinkLabel: @Composable RowScope.() -> Unit = {
                    Text("Где взять ссылку?")
                }

/**
 * Accent is passed as the text color, and the 14.sp size is set here rather than inherited.
 */
internal val documentationLabel: @Composable RowScope.() -> Unit = {
                Text(
                    "Документация",
                    fontSize = 14.sp,
                    color = Accent,
                )
            }

internal val closeLabel: @Composable RowScope.() -> Unit = {
                            Text("Закрыть")
                        }

internal val documentationTitle: @Composable () -> Unit = {
                    Text("Документация")
                }

/**
 * fillMaxWidth makes the text box span the width the row offers. If the row centers its children,
 * the text still starts at the row's start edge.
 */
internal val logsLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        "Логи",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

internal val settingsLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        "Настройки приложения",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

/**
 * The explicit white color overrides the content color the enclosing component would otherwise
 * provide.
 */
internal val onboardingConfirmLabel: @Composable RowScope.() -> Unit = {
                        Text("Понятно", color = Color.White)
                    }

/**
 * The 4.dp vertical padding is added around the 20.sp line height. At a font scale of 1.0, one
 * line therefore takes 4 + 20 + 4 = 28dp of height.
 */
internal val detailsLabel: @Composable () -> Unit = {
                Text(
                    text = "Подробнее",
                    color = Accent,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }

/**
 * The 16.dp padding insets everything in the column. Two RoutingInfoRow calls, each given a pair
 * of strings, are each followed by a divider drawn in Separator, and an explanatory paragraph
 * comes last.
 */
internal val routingInfo: @Composable () -> Unit = {
                Column(modifier = Modifier.padding(16.dp)) {
                    RoutingInfoRow("Загрузка", "Через выбранный VPN")
                    HorizontalDivider(color = Separator)
                    RoutingInfoRow("Интервал", "Раз в сутки")
                    HorizontalDivider(color = Separator)
                    // The spacer keeps 12.dp between the last divider and the paragraph, so the
                    // text does not sit against the line.
                    Spacer(Modifier.height(12.dp))
                    // The text uses Secondary as its color and 16.sp with a 22.sp line height, so
                    // wrapped lines get 6sp of extra leading.
                    Text(
                        "Списки выбранного режима обновляются автоматически, пока VPN подключён. При ошибке используются последние списки, а при первом запуске — встроенные.",
                        color = Secondary,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                    )
                }
            }

internal val modeSheetCancelLabel: @Composable RowScope.() -> Unit = {
                    Text("Отмена", fontSize = 17.sp)
                }

/**
 * Children of a row are placed in call order, so the 22.dp NativeIcon comes before the text and
 * sits at the start edge.
 */
internal val backLabel: @Composable RowScope.() -> Unit = {
                NativeIcon("left", Accent, Modifier.size(22.dp))
                Text("Назад")
            }

internal val logSearchPlaceholder: @Composable () -> Unit = {
            Text("Поиск в логах")
        }

internal val copyLabel: @Composable RowScope.() -> Unit = {
                Text("Копировать")
            }

/**
 * The single multiplication-sign glyph is enlarged to 24.sp so it stands out as a close mark next
 * to body text.
 */
internal val noticeCloseLabel: @Composable RowScope.() -> Unit = {
                    Text("×", fontSize = 24.sp)
                }
