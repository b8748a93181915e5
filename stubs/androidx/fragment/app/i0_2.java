// Stand-in for AndroidX FragmentManager's LaunchedFragmentInfo (minified name as the files write it).
package androidx.fragment.app;

public final class i0_2 {
    public final String a;
    public final int b;

    public i0_2(String who, int requestCode) {
        this.a = who;
        this.b = requestCode;
    }
}
