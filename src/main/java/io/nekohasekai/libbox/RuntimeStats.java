/*
 * Java handle for a native record that holds a heap byte count and a goroutine count, reached
 * through a go.Seq reference number. Both constructors register the refnum with Seq.trackGoRef.
 * Every accessor is native, so equals, hashCode and toString read current values on each call.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class RuntimeStats implements Seq.Proxy {
    static {
        Libbox.touch();
    }
    
    public final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing native object by its number instead of allocating a new one through __New.
     */
    RuntimeStats(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    public RuntimeStats() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }
    
    private static native int __New();
    
    
    public final native long getHeapBytes();
    public final native void setHeapBytes(long v);
    
    public final native int getGoroutines();
    public final native void setGoroutines(int v);
    
    /**
     * Equality is by field values, not refnum, so two handles to different native objects with
     * equal counts compare equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof RuntimeStats)) {
            return false;
        }
        RuntimeStats that = (RuntimeStats)o;
        
        
        if (this.getHeapBytes() != that.getHeapBytes()) {
            return false;
        }
        
        
        
        if (this.getGoroutines() != that.getGoroutines()) {
            return false;
        }
        
        return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getHeapBytes(), getGoroutines()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("RuntimeStats").append("{");
        b.append("HeapBytes:").append(getHeapBytes()).append(",");
        b.append("Goroutines:").append(getGoroutines()).append(",");
        return b.append("}").toString();
    }
}
