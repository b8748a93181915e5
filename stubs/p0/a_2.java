// Stand-in for the unidentified minified two-string function p0.a_2.a that ReferenceAdapter refers to.
package p0;

public final class a_2 {
    private a_2() {
    }

    public static Object a(String first, String second) {
        throw new UnsupportedOperationException("p0.a_2.a is a stand-in");
    }
}
