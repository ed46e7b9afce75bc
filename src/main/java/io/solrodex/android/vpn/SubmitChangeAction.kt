/*
 * Exposes service.submitChange as a plain no-argument function value.
 */
package io.solrodex.android.vpn

internal class SubmitChangeAction(
    private val service: SolroDexVpnService,
) : () -> Unit {
    override fun invoke() = service.submitChange()
}
