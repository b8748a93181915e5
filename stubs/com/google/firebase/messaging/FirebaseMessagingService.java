// Stand-in for Firebase Messaging's service base class (not served by the registries here): a host delivers
// a message by calling c(message) (onMessageReceived), a new token by d(token) (onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void c(p6.v message) {}

    public void d(String token) {}

    public void e(String installationId) {}

    public void f(String installationId) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
