package io.solrodex.android.data

/**
 * Блок UI-слоя подписки.
 */
data class SubscriptionUIBlock(
    val id: String,
    val type: String,
    val visible: Boolean = true,

    val title: String? = null,
    val subtitle: String? = null,
    val text: String? = null,
    val buttons: List<SubscriptionUIButton> = emptyList(),
    val items: List<SubscriptionUIItem> = emptyList(),
    val value: Long? = null,
    val maximum: Long? = null,
    val unit: String? = null,
    val period: String? = null,
    val resetAt: String? = null,
)
