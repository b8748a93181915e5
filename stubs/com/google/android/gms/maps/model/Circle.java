// Stand-in for Google Maps' Circle as the map fragments use it: an id and a tag (no renderer draws it here).
package com.google.android.gms.maps.model;

public class Circle {
    public final String id;
    public Object tag;

    public Circle(String id) {
        this.id = id;
    }

}
