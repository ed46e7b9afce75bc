/*
 * App lifecycle events recorded for diagnostics: start, foreground and background.
 */
package io.solrodex.android.vpn

enum class AppDiagnosticEvent {
    APP_STARTED,
    APP_FOREGROUND,
    APP_BACKGROUND
}
