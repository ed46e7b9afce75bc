package io.solrodex.android.update

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class DeleteTemporary(private val temporary: Ref.ObjectRef<File?>) : suspend () -> Boolean? {
    /**
     * Reads the shared ref when run, deleting whichever file was assigned last.
     */
    override suspend fun invoke(): Boolean? =
        temporary.element?.delete()
}
