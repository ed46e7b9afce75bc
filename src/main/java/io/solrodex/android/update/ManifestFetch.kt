package io.solrodex.android.update

internal class ManifestFetch : suspend () -> UpdateManifest {
    /**
     * Builds a new UpdateTransport on every call; none is kept between fetches.
     */
    override suspend fun invoke(): UpdateManifest = UpdateTransport().manifest()
}
