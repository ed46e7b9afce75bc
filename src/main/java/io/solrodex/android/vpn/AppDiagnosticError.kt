/*
 * Failure kinds recorded as diagnostic errors: subscription, link and reset.
 */
package io.solrodex.android.vpn

enum class AppDiagnosticError {
    SUBSCRIPTION,
    LINK,
    RESET
}
