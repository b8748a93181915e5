// Stand-in for Play services Tasks' OnFailureListener (not served by the registries here).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
