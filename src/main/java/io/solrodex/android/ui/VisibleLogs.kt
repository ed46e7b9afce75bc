/*
 * Keeps the latest 1000 log lines and, while paused, a frozen snapshot of them. lines filters
 * whichever list is active by case-insensitive substring, and a blank query returns everything.
 */
package io.solrodex.android.ui

class VisibleLogs {
    private var live = emptyList<String>()
    private var frozen: List<String>? = null

    val paused: Boolean get() = frozen != null

    fun update(lines: List<String>) {
        live = lines.takeLast(1000)
    }

    fun pause() {
        frozen = live.toList()
    }

    fun resume() {
        frozen = null
    }

    fun lines(query: String): List<String> =
        (frozen ?: live).filter { query.isBlank() || it.contains(query, ignoreCase = true) }
}
