package io.solrodex.android.update

// Fails when the published APK can no longer be opened for reading.
internal fun AppUpdater.openDownload(ready: PublishedApk) {
    // The descriptor is closed at once; a null result raises UpdateException.
    app.contentResolver.openFileDescriptor(ready.uri, "r")?.use { }
        ?: throw UpdateException(
            "APK отсутствует в системных загрузках. Скачайте его повторно."
        )
}
