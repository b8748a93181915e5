// Stand-in for a minified Play services service proxy (g3.o_2), a g3.a_2.
package g3;

import android.os.IBinder;

public class o_2 extends a_2 {
    public o_2(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }
}
