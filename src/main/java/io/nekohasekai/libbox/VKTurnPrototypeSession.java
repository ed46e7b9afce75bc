/*
 * Java handle for a native session record with a long ID and a configuration string, reached
 * through a go.Seq reference number. Instances come either from __New or from an existing refnum,
 * and each is registered with Seq.trackGoRef. Fields live on the native side, so each getter call
 * reads the current value.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class VKTurnPrototypeSession implements Seq.Proxy {
    static {
        Libbox.touch();
    }
    
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Adopts a refnum that already exists natively rather than creating a fresh object.
     */
    VKTurnPrototypeSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    public VKTurnPrototypeSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    
    public final native long getID();
    public final native void setID(long v);
    
    public final native String getConfiguration();
    public final native void setConfiguration(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof VKTurnPrototypeSession)) {
            return false;
        }
        VKTurnPrototypeSession that = (VKTurnPrototypeSession)o;
        
        
        if (this.getID() != that.getID()) {
            return false;
        }
        
        
        
        // A null configuration matches only another null, so null on one side and any non-null
        // string on the other is unequal.
        if (this.getConfiguration() == null) {
            if (that.getConfiguration() != null) {
                return false;
            }
        } else if (!this.getConfiguration().equals(that.getConfiguration())) {
            return false;
        }
        
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same two values that equals compares, which keeps equal objects' hashes
        // equal; the long ID is boxed before hashing.
        return Arrays.hashCode(new Object[] {getID(), getConfiguration()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("VKTurnPrototypeSession").append("{");
        b.append("ID:").append(getID()).append(",");
        b.append("Configuration:").append(getConfiguration()).append(",");
        return b.append("}").toString();
    }
}
