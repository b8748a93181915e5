// Stand-in for Google Maps' Marker as the map fragments use it: an id, removable (no renderer draws it here).
package com.google.android.gms.maps.model;

public class Marker {
    public final String id;
    public boolean removed;

    public Marker(String id) {
        this.id = id;
    }

    public void remove() {
        removed = true;
    }
}
