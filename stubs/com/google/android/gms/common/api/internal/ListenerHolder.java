// Stand-in for Play services' ListenerHolder: only its Notifier, which hands an event to a listener.
package com.google.android.gms.common.api.internal;

public final class ListenerHolder {
    public interface Notifier<L> {
        void notifyListener(L listener);
    }
}
