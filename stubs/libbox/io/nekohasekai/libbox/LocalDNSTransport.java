// Stand-in for the native sing-box core: the platform's DNS transport, which the core asks to
// resolve names outside the tunnel. The stand-in core calls lookup for outbound server names.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
