package io.solrodex.android.data

/**
 * Действие кнопки из UI-слоя подписки. В [toString] попадает только `type`,
 * без `url` и `targetId`.
 */
data class SubscriptionUIAction(
    val type: String,
    val url: String? = null,
    val targetId: String? = null,
) {
    /**
     * Logging an action therefore never prints its url or targetId.
     */
    override fun toString(): String = "SubscriptionUIAction(type=$type)"
}
