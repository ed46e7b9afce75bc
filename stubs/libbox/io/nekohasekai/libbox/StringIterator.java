// Stand-in for the native sing-box core: the string list the core's callbacks hand back (e.g.
// AndroidNetwork.resolve). Only the members the app uses.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
