/*
 * Holds one detail page of a subscription UI, which list items name through detailsPageId.
 */
package io.solrodex.android.data

data class SubscriptionUIPage(
    val id: String,
    val title: String,
    val text: String,
)
