// Host stand-in, not app code: the TUN device. On a phone VpnService.Builder.establish() asks the
// system for a TUN interface; Robolectric returns null. This shadow returns the read end of a
// pipe, whose write end stays open here, so the tunnel has a live file descriptor.
// Wired in by src/test/resources/robolectric.properties (shadows=).
package io.solrodex.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final List<ParcelFileDescriptor> WRITE_ENDS = new ArrayList<>();

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        synchronized (WRITE_ENDS) {
            WRITE_ENDS.add(pipe[1]);
        }
        return pipe[0];
    }
}
