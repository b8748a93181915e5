// Stand-in for Play services' RemoteCall.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

public interface RemoteCall<A, B> {
    void accept(A client, B completion) throws RemoteException;
}
