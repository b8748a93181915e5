// Stand-in for App Check's provider type: gives App Check tokens.
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;

public interface AppCheckProvider {
    /**
     * Firebase's provider yields an AppCheckToken, not a String.
     */
    Task<String> getToken();
}
