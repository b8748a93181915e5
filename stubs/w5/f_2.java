// Stand-in for Firestore's minified DatabaseId (w5.f_2): project a and database b.
package w5;

import java.util.Objects;

public class f_2 {
    public final String a;
    public final String b;

    public f_2(String project, String database) {
        this.a = project;
        this.b = database;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof f_2 && a.equals(((f_2) other).a) && b.equals(((f_2) other).b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
