// Stand-in for Play services' OnDelegateCreatedListener.
package listener;

import delegate.MapDelegateHolder;

public interface DelegateCreatedListener {
    void onDelegateCreated(MapDelegateHolder holder);
}
