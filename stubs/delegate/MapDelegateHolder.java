// Stand-in for Maps' MapView delegate holder: the container, its delegate and the map-ready callbacks given to it.
package delegate;

import java.util.ArrayList;
import java.util.List;

import callback.MapReadyCallback;
import mapapi.MapViewDelegate;
import maps.MapContainerView;

public class MapDelegateHolder {
    public final MapContainerView container;
    public final MapViewDelegate delegate;
    public final List<MapReadyCallback> callbacks = new ArrayList<>();

    public MapDelegateHolder(MapContainerView container, MapViewDelegate delegate) {
        this.container = container;
        this.delegate = delegate;
    }

    public void addCallback(MapReadyCallback callback) {
        callbacks.add(callback);
    }
}
