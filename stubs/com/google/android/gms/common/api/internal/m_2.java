// Stand-in for Play services' RemoteCall (minified name as the files write it).
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

public interface m_2<A, B> {
    void accept(A client, B completion) throws RemoteException;
}
