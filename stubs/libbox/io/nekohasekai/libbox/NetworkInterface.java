// Stand-in for the native sing-box core: a network interface as the core's platform interface
// sees it. Its fields live on the native side; the app reads none of them.
package io.nekohasekai.libbox;

public class NetworkInterface {
}
