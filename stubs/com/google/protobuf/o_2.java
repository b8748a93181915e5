// Stand-in for protobuf-lite's minified array CodedOutputStream (o_2): a window of a byte array.
package com.google.protobuf;

public class o_2 {
    public final byte[] buffer;
    public final int limit;
    public int position;

    public o_2(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
    }

    /** Space left in the window. */
    public int Y() {
        return limit - position;
    }
}
