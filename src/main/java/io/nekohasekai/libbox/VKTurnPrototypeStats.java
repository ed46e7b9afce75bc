/*
 * Java handle for a native record with an active connection count, transmitted and received byte
 * totals, and an error string. Each instance is tied to a native object by refnum, either created
 * by __New or adopted from an existing number, and registered through Seq.trackGoRef. Because the
 * accessors are native, equals, hashCode and toString read all four fields afresh each time. Their
 * results can change whenever the native values change.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class VKTurnPrototypeStats implements Seq.Proxy {
    static {
        Libbox.touch();
    }
    
    public final int refnum;
    
    /**
     * Registers one more Go reference for this handle via Seq.incGoRef and returns the same
     * refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    VKTurnPrototypeStats(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    public VKTurnPrototypeStats() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    
    public final native int getActiveConnections();
    public final native void setActiveConnections(int v);
    
    public final native long getTxBytes();
    public final native void setTxBytes(long v);
    
    public final native long getRxBytes();
    public final native void setRxBytes(long v);
    
    public final native String getError();
    public final native void setError(String v);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof VKTurnPrototypeStats)) {
            return false;
        }
        VKTurnPrototypeStats that = (VKTurnPrototypeStats)o;
        
        
        // Fields are compared in order and the first mismatch returns false; only the error string
        // needs the null-aware check further down.
        if (this.getActiveConnections() != that.getActiveConnections()) {
            return false;
        }
        
        
        
        if (this.getTxBytes() != that.getTxBytes()) {
            return false;
        }
        
        
        
        if (this.getRxBytes() != that.getRxBytes()) {
            return false;
        }
        
        
        
        if (this.getError() == null) {
            if (that.getError() != null) {
                return false;
            }
        } else if (!this.getError().equals(that.getError())) {
            return false;
        }
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getActiveConnections(), getTxBytes(), getRxBytes(), getError()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("VKTurnPrototypeStats").append("{");
        b.append("ActiveConnections:").append(getActiveConnections()).append(",");
        b.append("TxBytes:").append(getTxBytes()).append(",");
        b.append("RxBytes:").append(getRxBytes()).append(",");
        // A comma also follows the last field, so counts of 2, 10 and 5 with a null error print as
        // VKTurnPrototypeStats{ActiveConnections:2,TxBytes:10,RxBytes:5,Error:null,}.
        b.append("Error:").append(getError()).append(",");
        return b.append("}").toString();
    }
}
