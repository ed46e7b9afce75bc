/*
 * Button in the subscription UI layer, bound to one action.
 */
package io.solrodex.android.data

data class SubscriptionUIButton(
    val id: String,
    val title: String,
    val visible: Boolean = true,
    val action: SubscriptionUIAction,
)
