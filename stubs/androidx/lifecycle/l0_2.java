// Stand-in for AndroidX's SavedStateHandlesVM (minified name as the files write it).
package androidx.lifecycle;

public final class l0_2 extends o0_2 {
}
