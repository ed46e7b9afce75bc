package io.solrodex.android.update

import android.os.SystemClock

/**
 * Monotonic time since boot, unaffected by wall-clock changes, unlike currentTimeMillis.
 */
internal object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
