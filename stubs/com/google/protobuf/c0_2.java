// Stand-in for protobuf-lite's minified GeneratedMessageLite (c0_2): the members the fragments call.
package com.google.protobuf;

import java.io.IOException;

public abstract class c0_2 extends a_2 {
    /** The message's method by number (7: its parser). */
    public abstract Object h(int method);

    /** Serialized size. */
    public abstract int c(Object schema);

    /** Serialized bytes. */
    public abstract byte[] d();

    /** Writes the message into the output. */
    public abstract void e(o_2 output) throws IOException;
}
