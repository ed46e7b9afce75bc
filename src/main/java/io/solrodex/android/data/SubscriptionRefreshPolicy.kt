package io.solrodex.android.data

import android.os.SystemClock
import java.io.File

/**
 * Decides when a subscription refresh is due on an hourly interval. Within the same Android boot
 * the monotonic elapsed clock is used; across reboots or elapsed-clock regressions it falls back
 * to wall-clock time.
 */
object SubscriptionRefreshPolicy {
    /**
     * 3,600,000 ms.
     */
    const val INTERVAL_MS = 60L * 60L * 1_000L

    val clock = SubscriptionRefreshClock {
        // An unreadable boot id becomes a fixed placeholder, so a reboot is then caught only by
        // the regression check.
        val bootId = runCatching {
            File("/proc/sys/kernel/random/boot_id").readText().trim()
        }.getOrNull().orEmpty().ifEmpty { "android-boot" }
        val elapsed = runCatching {
            SystemClock.elapsedRealtime()
        }.getOrElse {
            System.nanoTime() / 1_000_000L
        }
        SubscriptionRefreshAttempt(
            wallMillis = System.currentTimeMillis(),
            elapsedMillis = elapsed,
            bootId = bootId,
        )
    }

    fun isDue(previous: SubscriptionRefreshAttempt, now: SubscriptionRefreshAttempt): Boolean {
        // Monotonic delta only within one boot and when it hasn't gone backwards; otherwise wall
        // clock, whose gap can be negative, so the refresh is not due.
        val elapsed = if (previous.bootId == now.bootId && now.elapsedMillis >= previous.elapsedMillis) {
            now.elapsedMillis - previous.elapsedMillis
        } else {
            now.wallMillis - previous.wallMillis
        }
        return elapsed >= INTERVAL_MS
    }
}
