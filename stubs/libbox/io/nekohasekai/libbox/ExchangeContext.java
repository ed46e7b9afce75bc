// Stand-in for the native sing-box core: one DNS query handed to a LocalDNSTransport. The
// transport answers with success (addresses, one a line) or errorCode (a DNS rcode). The stand-in
// core never cancels a query, so the onCancel callback is only kept.
package io.nekohasekai.libbox;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class ExchangeContext {
    private Runnable cancel;
    private String addresses;
    private int rcode = -1;

    public synchronized void onCancel(Runnable callback) {
        cancel = callback;
    }

    public synchronized void success(String result) {
        addresses = result;
    }

    public synchronized void errorCode(int code) {
        rcode = code;
    }

    /** The answered addresses; an error code or an empty answer throws. */
    synchronized List<String> addresses(String domain) throws UnknownHostException {
        List<String> result = new ArrayList<>();
        if (addresses != null) {
            for (String line : addresses.split("\n")) {
                if (!line.isEmpty()) result.add(line);
            }
        }
        if (result.isEmpty()) throw new UnknownHostException(domain + " (rcode " + rcode + ")");
        return result;
    }
}
