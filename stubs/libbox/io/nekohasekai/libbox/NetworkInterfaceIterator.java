// Stand-in for the native sing-box core: the interface list the platform hands to the core.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
