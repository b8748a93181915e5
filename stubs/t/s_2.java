// Stand-in for AndroidX core's NotificationManagerCompat.NotifyTask (minified name as the files write it).
package t;

import android.app.Notification;

public final class s_2 {
    public final String packageName;
    public final int id;
    public final String tag;
    public final Notification notification;

    public s_2(String packageName, int id, String tag, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.notification = notification;
    }
}
