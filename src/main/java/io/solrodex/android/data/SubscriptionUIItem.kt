/*
 * Holds one list entry of a subscription UI: selection items fill state, text and buttons, while
 * menu items fill an action.
 */
package io.solrodex.android.data

data class SubscriptionUIItem(
    val id: String,
    val title: String,
    val visible: Boolean = true,
    val text: String? = null,
    val state: String? = null,
    val stateText: String? = null,
    val detailsPageId: String? = null,
    val buttons: List<SubscriptionUIButton> = emptyList(),
    val action: SubscriptionUIAction? = null,
    val accessRestriction: String? = null,
)
