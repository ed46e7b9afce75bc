/*
 * Enumerates the routing modes; declaration order fixes their ordinal values.
 */
package io.solrodex.android.data

enum class RoutingMode {
    ENABLED,
    RUSSIA_INSIDE,
}
