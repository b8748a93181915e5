// Stand-in for the minified string-building helper a2.a_2.n: a StringBuilder of five parts.
package a2;

public final class a_2 {
    private a_2() {
    }

    public static StringBuilder n(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }
}
