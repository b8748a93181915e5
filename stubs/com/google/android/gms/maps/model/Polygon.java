// Stand-in for Google Maps' Polygon as the map fragments use it: an id and a tag (no renderer draws it here).
package com.google.android.gms.maps.model;

public class Polygon {
    public final String id;
    public Object tag;

    public Polygon(String id) {
        this.id = id;
    }

}
