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

internal val lambda1298901179: @Composable RowScope.() -> Unit = {
        Text("Сбросить приложение")
    }

internal val lambdaNeg1840912616: @Composable RowScope.() -> Unit = {
                            Text("Сбросить")
                        }

internal val lambda443782554: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

/**
 * Plain () -> Unit lambdas fit title and text slots; the RowScope ones fit button content.
 */
internal val lambda825742943: @Composable () -> Unit = {
                    Text("Сбросить приложение?")
                }

/**
 * The message scrolls on its own, so all of it can still be read when the available height is
 * smaller than the text, for example at a large font scale.
 */
internal val lambda1968090528: @Composable () -> Unit = {
                    Text(
                        "VPN будет отключён. Подписка, конфигурации и ключи, настройки, кеш и журналы будут удалены. Идентификатор устройства, решения о доступе и данные обновления приложения сохранятся.",
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                }

internal val lambdaNeg1069773631: @Composable RowScope.() -> Unit = {
                            Text("Понятно")
                        }

internal val lambda1785710152: @Composable () -> Unit = {
                    Text("Где взять ссылку?")
                }

internal val lambda70111561: @Composable () -> Unit = {
                    Text(
                        "Укажите ссылку вашего или выбранного сервера подписки. Vipin — клиент и не продаёт подключения.",
                    )
                }

internal val lambda268718624: @Composable RowScope.() -> Unit = {
                            Text("Подключить")
                        }

internal val lambda1132488738: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val lambdaNeg1170764889: @Composable () -> Unit = {
            Text("Перед подключением")
        }

internal val lambda1112111771: @Composable RowScope.() -> Unit = {
                    Text("Политика конфиденциальности")
                }

internal val lambdaNeg1191265580: @Composable () -> Unit = {
                    Text(
                        "Вставьте ссылку",
                        fontSize = 16.sp,
                    )
                }

internal val lambdaNeg711704173: @Composable RowScope.() -> Unit = {
                            Text(
                                "Вставить",
                                fontSize = 14.sp,
                            )
                        }

internal val lambdaNeg1173890019: @Composable RowScope.() -> Unit = {
                    Text("Отключить VPN")
                }

internal val lambda503133308: @Composable RowScope.() -> Unit = {
                            Text("Отмена")
                        }

internal val lambdaNeg891284013: @Composable RowScope.() -> Unit = {
                    Text("Где взять ссылку?")
                }

internal val lambdaNeg246816693: @Composable RowScope.() -> Unit = {
                Text(
                    "Документация",
                    fontSize = 14.sp,
                    color = Accent,
                )
            }

internal val lambda1128571363: @Composable RowScope.() -> Unit = {
                            Text("Закрыть")
                        }

internal val lambda780252970: @Composable () -> Unit = {
                    Text("Документация")
                }

/**
 * fillMaxWidth makes the Text span the row, so with default start alignment the label begins at
 * the leading edge instead of sitting centred.
 */
internal val lambda1253898608: @Composable RowScope.() -> Unit = {
                    Text(
                        "Логи",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

internal val lambdaNeg1898721103: @Composable RowScope.() -> Unit = {
                    Text(
                        "Настройки приложения",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

/**
 * An explicit White overrides whatever content colour the enclosing slot provides.
 */
internal val lambdaNeg1711080336: @Composable RowScope.() -> Unit = {
                        Text("Понятно", color = Color.White)
                    }

/**
 * Padding adds 4dp above and below, so one line takes at least 20sp + 8dp of height.
 */
internal val lambdaNeg1016514594: @Composable () -> Unit = {
                Text(
                    text = "Подробнее",
                    color = Accent,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }

/**
 * Rows are separated by dividers. The Spacer after the last divider keeps the explanatory note
 * from touching that line.
 */
internal val lambda1301507658: @Composable () -> Unit = {
                Column(modifier = Modifier.padding(16.dp)) {
                    RoutingInfoRow("Загрузка", "Через выбранный VPN")
                    HorizontalDivider(color = Separator)
                    RoutingInfoRow("Интервал", "Раз в сутки")
                    HorizontalDivider(color = Separator)
                    Spacer(Modifier.height(12.dp))
                    // A 22sp line height on 16sp text adds 6sp of leading per line for the
                    // multi-line note.
                    Text(
                        "Списки выбранного режима обновляются автоматически, пока VPN подключён. При ошибке используются последние списки, а при первом запуске — встроенные.",
                        color = Secondary,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                    )
                }
            }

internal val lambda1959087305: @Composable RowScope.() -> Unit = {
                    Text("Отмена", fontSize = 17.sp)
                }

/**
 * The icon and text share one Row, so the icon always sits before the label at a fixed 22dp.
 */
internal val lambda706194395: @Composable RowScope.() -> Unit = {
                NativeIcon("left", Accent, Modifier.size(22.dp))
                Text("Назад")
            }

internal val lambdaNeg296813097: @Composable () -> Unit = {
            Text("Поиск в логах")
        }

internal val lambdaNeg1515061534: @Composable RowScope.() -> Unit = {
                Text("Копировать")
            }

/**
 * The single glyph is drawn at 24sp, larger than the neighbouring 14–17sp labels.
 */
internal val lambdaNeg1558401045: @Composable RowScope.() -> Unit = {
                    Text("×", fontSize = 24.sp)
                }
