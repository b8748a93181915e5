// Stand-in for protobuf-lite's minified AbstractMessageLite (a_2), as the library fragments name it.
package com.google.protobuf;

public abstract class a_2 {
}
