// Stand-in for AndroidX core's NotificationManagerCompat (minified name and fields as the files write them).
package t;

import android.app.NotificationManager;
import android.content.Context;

public final class w_2 {
    public static final Object e = new Object();
    public static v f;
    public final NotificationManager a;

    public w_2(Context context) {
        this.a = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
