// Stand-in for Firebase Messaging's service base class (not served by the registries here): a host delivers
// a message by calling onMessageReceived(message), a new token by onNewToken(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    public void e(String installationId) {}

    public void f(String installationId) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
