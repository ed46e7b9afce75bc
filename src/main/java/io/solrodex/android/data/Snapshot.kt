/*
 * Holds subscription data and decides which connection modes may be chosen and how they are
 * titled. A snapshot is complete only when source, uiURL and uiDocument are all set. hasMode,
 * modeTitle and initializeSelection all read the block04 items of uiDocument. initializeSelection
 * runs once per snapshot and stores a recommended mode with its title.
 */
package io.solrodex.android.data

data class Snapshot(
    val source: String? = null,
    val vless: String? = null,
    val turn: String? = null,
    val updatedAt: Long = 0,
    val selectedMode: SelectedMode? = null,
    val uiURL: String? = null,
    val uiToken: String? = null,
    val uiDocument: SubscriptionUIDocument? = null,
    val provisioning: VlessProvisioning? = null,
    val selectionInitialized: Boolean = false,
    val selectedModeTitle: String? = null,
    val routingMode: RoutingMode = RoutingMode.ENABLED,
    val warnings: List<String> = emptyList(),
) {
    val isComplete: Boolean get() = source != null && uiURL != null && uiDocument != null

    fun hasMode(mode: SelectedMode): Boolean {
        if (!isComplete || mode == SelectedMode.DIRECT) return false
        // VLESS maps to item option01 and TURN to option02; modeTitle and initializeSelection use
        // the same ids.
        val id = if (mode == SelectedMode.VLESS) "option01" else "option02"
        val item = uiDocument?.block("block04")?.items?.firstOrNull { it.id == id } ?: return false
        // A hidden item, or one whose state is not "available", blocks the mode even when its
        // config is present.
        if (!item.visible || item.state != "available") return false
        return when (mode) {
            // VLESS also counts as present when provisioning reports availability without a vless
            // string.
            SelectedMode.VLESS -> vless != null || provisioning?.isAvailable == true
            SelectedMode.TURN -> turn != null
            SelectedMode.DIRECT -> false
        }
    }

    /**
     * The title comes from the block04 item first, then from the stored title only when mode is
     * the current selection, then from a built-in default.
     */
    fun modeTitle(mode: SelectedMode): String =
        if (mode == SelectedMode.DIRECT) "Выберите режим" else uiDocument?.block("block04")?.items?.firstOrNull {
            it.id == if (mode == SelectedMode.VLESS) "option01" else "option02"
        }?.title ?: selectedModeTitle?.takeIf { mode == selectedMode } ?: when (mode) {
            SelectedMode.VLESS -> "Обычный ВПН"
            SelectedMode.TURN -> "Обход БС"
            SelectedMode.DIRECT -> "Выберите режим"
        }

    fun initializeSelection(): Snapshot {
        // Later calls, and calls made before the snapshot is complete, return this unchanged.
        if (selectionInitialized || !isComplete) return this
        // A stored DIRECT choice is cleared to null instead of being replaced by a recommendation.
        if (selectedMode == SelectedMode.DIRECT) {
            return copy(
                selectedMode = null,
                selectionInitialized = true,
            )
        }
        // Picks the first block04 item, in document order, whose mode passes hasMode; the result
        // is null if none passes.
        val recommended = uiDocument?.block("block04")?.items
            ?.firstNotNullOfOrNull { item ->
                (when (item.id) {
                    "option01" -> SelectedMode.VLESS
                    "option02" -> SelectedMode.TURN
                    else -> null
                }?.takeIf(::hasMode))
            }
        return copy(
            selectedMode = recommended,
            selectionInitialized = true,
            selectedModeTitle = recommended?.let(::modeTitle),
        )
    }

    /**
     * Returns this unchanged, so a refresh keeps the current selection.
     */
    @Deprecated("Refresh must retain the user's selection")
    fun withAvailableMode(): Snapshot = this

    /**
     * Shows only whether vless and turn are present, never their values.
     */
    override fun toString(): String =
        "Snapshot(complete=$isComplete, vless=${vless != null || provisioning?.isAvailable == true}, " +
            "turn=${turn != null}, updatedAt=$updatedAt, selectedMode=$selectedMode, routingMode=$routingMode)"
}
