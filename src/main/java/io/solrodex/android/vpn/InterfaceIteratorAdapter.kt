/*
 * Wraps a Kotlin iterator as libbox's NetworkInterfaceIterator, passing hasNext and next straight
 * through.
 */
package io.solrodex.android.vpn

internal class InterfaceIteratorAdapter(
    private val interfaces: Iterator<io.nekohasekai.libbox.NetworkInterface>,
) : io.nekohasekai.libbox.NetworkInterfaceIterator {
    override fun hasNext(): Boolean = interfaces.hasNext()
    override fun next(): io.nekohasekai.libbox.NetworkInterface = interfaces.next()
}
