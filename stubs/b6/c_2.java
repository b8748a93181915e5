// Stand-in for Firestore's minified UserData.ParseAccumulator (b6.c_2): the data source b, field mask c, transforms d.
package b6;

import java.util.ArrayList;
import java.util.HashSet;

public class c_2 {
    public final int b;
    public final HashSet<Object> c = new HashSet<>();
    public final ArrayList<Object> d = new ArrayList<>();

    public c_2(int dataSource) {
        this.b = dataSource;
    }
}
