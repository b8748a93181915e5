// Stand-in for Play services Maps' RuntimeRemoteException (repackaged as androidx.fragment.app.t_2, as the files write it).
package androidx.fragment.app;

import android.os.RemoteException;

public final class t_2 extends RuntimeException {
    public t_2(RemoteException cause) {
        super(cause);
    }
}
