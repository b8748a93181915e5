// Stand-in for Maps' GoogleMapOptions, a type only for the map fragments.
package com.google.android.gms.maps;

public class GoogleMapOptions {
}
