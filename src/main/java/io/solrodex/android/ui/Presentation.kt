/*
 * Turns subscription quota blocks and VPN state into display strings. quotaPresentation validates
 * a block, derives the remaining amount and fraction, and formats both through quotaAmount.
 * connectionHealthLabel shows a status only when isFresh confirms the timestamps are recent
 * relative to the connection time.
 */
package io.solrodex.android.ui

import io.solrodex.android.data.SubscriptionUIBlock
import io.solrodex.android.vpn.VpnUiState
import java.text.NumberFormat
import java.util.Locale

/**
 * Bytes are shown in decimal gigabytes with a US format, so 2_500_000_000 gives "2.5 GB". A zero
 * value that is not the maximum prints "0 GB".
 */
fun progressAmount(value: Long, unit: String, maximum: Boolean): String = when (unit) {
    "bytes" -> "${if (!maximum && value == 0L) "0" else "%.1f".format(Locale.US, value / 1_000_000_000.0)} GB"
    "percent" -> "$value%"
    else -> value.toString()
}

fun binaryBytes(number: Long): String {
    val value = number.coerceAtLeast(0).toDouble()
    return when {
        // Thresholds are binary, so 1_572_864 bytes takes the second branch and shows 1.5 in the
        // default locale. Negative input was already clamped to zero.
        value >= 1_073_741_824 -> "%.1f ГиБ".format(Locale.getDefault(), value / 1_073_741_824)
        value >= 1_048_576 -> "%.1f МиБ".format(Locale.getDefault(), value / 1_048_576)
        value >= 1_024 -> "%.1f КиБ".format(Locale.getDefault(), value / 1_024)
        else -> "${value.toLong()} Б"
    }
}

fun quotaPresentation(block: SubscriptionUIBlock?): QuotaPresentation? {
    if (block?.visible != true) return null
    // A missing or non-positive maximum yields no presentation, which also keeps the fraction's
    // divisor nonzero.
    val maximum = block.maximum?.takeIf { it > 0 } ?: return null
    val value = block.value ?: return null
    // A value of 3 against a maximum of 10 leaves 7. Values at or above the maximum leave 0, and
    // negative values leave the full maximum.
    val remaining = value.takeIf { it < maximum }?.coerceAtLeast(0L)?.let { maximum - it } ?: 0L
    val title = when (block.period) {
        "day" -> "Трафик на сегодня"
        "week" -> "Трафик за неделю"
        "month" -> "Трафик за месяц"
        else -> "Трафик всего"
    }
    return QuotaPresentation(title, "Осталось ${quotaAmount(block, remaining)} из ${quotaAmount(block, maximum)}", (remaining.toDouble() / maximum.toDouble()).toFloat())
}

private fun quotaAmount(block: SubscriptionUIBlock, value: Long): String = when (block.unit) {
    "bytes" -> NumberFormat.getNumberInstance(Locale("ru", "RU")).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 1
    }.format(value / 1_000_000_000.0) + " ГБ"
    "percent" -> "$value%"
    else -> value.toString()
}

fun connectionHealthLabel(state: VpnUiState, now: Long): String {
    // With several servers (or all of them down) the failover status must be recent to be trusted
    val failoverFresh = !(state.runtimeServers.size > 1 || state.allDown) ||
        state.connectedAtElapsed.isFresh(now, state.failoverUpdatedAt, 5_000)
    return when {
        failoverFresh && state.allDown -> "Туннель поднят · все выходы недоступны"
        failoverFresh && state.connectedAtElapsed.isFresh(now, state.transportHealthCheckedAt, 20_000) &&
            state.transportHealth == "up" -> "Подключено"
        failoverFresh && state.connectedAtElapsed.isFresh(now, state.transportHealthCheckedAt, 20_000) &&
            state.transportHealth == "down" -> "Сервер недоступен"
        else -> "Проверка соединения…"
    }
}

/**
 * True only if the connection time is set and the timestamp lies between it and now, within
 * maxAgeMs. For example, connected at 1000, checked at 1500 and now 21000 gives an age of 19500,
 * which is fresh under 20000.
 */
private fun Long.isFresh(now: Long, at: Long, maxAgeMs: Long): Boolean =
    this > 0L && at >= this && now >= at && now - at <= maxAgeMs
