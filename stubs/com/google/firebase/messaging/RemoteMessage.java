// Stand-in for Firebase Messaging's RemoteMessage: bundle = the raw Bundle, getData() = data entries (every String
// extra except "google.*", "gcm.*", "from", "collapse_key"), notification = the notification part.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public final Bundle bundle;
    public Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike the real RemoteMessage, a "message_type" extra stays in the data here.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, read from the "gcm.n.title" and "gcm.n.body" keys of the params' bundle. */
    public static class Notification {
        public final String title;
        public final String body;

        public Notification(p2.i_2 params) {
            title = params.a.getString("gcm.n.title");
            body = params.a.getString("gcm.n.body");
        }
    }
}
