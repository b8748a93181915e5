// Stand-in for a minified Play services service proxy (g3.n_2), a g3.a_2.
package g3;

import android.os.IBinder;

public class n_2 extends a_2 {
    public n_2(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
