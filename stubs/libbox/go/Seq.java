// Stand-in for the native sing-box core (gomobile's go.Seq): the Java side of the Go reference
// tracker. With no Go heap behind the stand-in there is nothing to keep alive, so tracking is a
// no-op.
package go;

public final class Seq {
    private Seq() {}

    /** A Java proxy of a Go value, known to the tracker by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
