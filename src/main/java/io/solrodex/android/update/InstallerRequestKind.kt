/*
 * Distinguishes the two kinds of installer request: PERMISSION and INSTALLER.
 */
package io.solrodex.android.update

enum class InstallerRequestKind { PERMISSION, INSTALLER }
