/*
 * Checks a downloaded update APK against the manifest and the installed app before it is accepted,
 * and decides whether the user's postponement of a version still applies; validate throws
 * UpdateException at the first failed check.
 */
package io.solrodex.android.update

object UpdateValidation {
    const val PACKAGE_NAME = "com.vipin.vpn"
    const val SIGNER_SHA256 = "da77a8389c33cc5add9d970505338a1ea8448f7c5cdb77ed9c8774620ced1196"
    /**
     * Twelve hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    const val CHECK_MILLIS = 12L * 60L * 60L * 1000L
    const val LATER_MILLIS = 24L * 60L * 60L * 1000L

    fun validate(
        manifest: UpdateManifest,
        installed: ApkMetadata,
        candidate: ApkMetadata,
    ) {
        if (
            installed.packageName != PACKAGE_NAME ||
            candidate.packageName != PACKAGE_NAME
        ) {
            throw UpdateException(
                "APK предназначен для другого приложения. Требуется $PACKAGE_NAME.",
            )
        }
        if (
            candidate.versionCode != manifest.versionCode ||
            candidate.versionName != manifest.versionName
        ) {
            throw UpdateException("Версия APK не совпадает с описанием обновления.")
        }
        // Equal version codes are rejected too, so the same build cannot be reinstalled through
        // this path.
        if (candidate.versionCode <= installed.versionCode) {
            throw UpdateException("Устанавливать можно только более новую версию Vipin.")
        }
        // Both sets must equal the single pinned digest, so an extra signer on either APK fails
        // the check.
        if (
            candidate.signers != setOf(SIGNER_SHA256) ||
            candidate.signers != installed.signers
        ) {
            throw UpdateException(
                "Подпись APK не совпадает с доверенной подписью установленного Vipin.",
            )
        }
    }

    /**
     * True only for the same version within 24 hours after deferredAt. A deferredAt of 0 or a
     * clock set back before deferredAt ends the deferral. For example, deferredAt 1,000 and now
     * 1,000 + 86,400,000 gives false.
     */
    fun isDeferred(
        version: Long,
        deferredVersion: Long,
        deferredAt: Long,
        now: Long,
    ): Boolean =
        version == deferredVersion &&
            deferredAt > 0L &&
            now >= deferredAt &&
            now - deferredAt < LATER_MILLIS
}
