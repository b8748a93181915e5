// Stand-in for Play services' Status: a status code with the screen that resolves it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

public final class Status {
    public final int statusCode;
    public final String statusMessage;
    public final Intent resolution;

    public Status(int statusCode, String statusMessage, Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        // Throws when there is no resolution; Play services' Status then returns quietly.
        if (resolution == null) throw new IllegalStateException("No resolution for status " + statusCode);
        activity.startActivityForResult(resolution, requestCode);
    }
}
