// Stand-in for AndroidX core's NotificationManagerCompat (fields as the files write them), with its NotifyTask and
// SideChannelManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public final class NotificationManagerCompat {
    public static final Object sLock = new Object();
    public static SideChannelManager sSideChannelManager;
    public final NotificationManager mNotificationManager;

    public NotificationManagerCompat(Context context) {
        this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static final class NotifyTask {
        public final String packageName;
        public final int id;
        public final String tag;
        public final Notification notification;

        public NotifyTask(String packageName, int id, String tag, Notification notification) {
            this.packageName = packageName;
            this.id = id;
            this.tag = tag;
            this.notification = notification;
        }
    }

    /** Queues side-channel tasks; with no side-channel listener service on this device they are dropped. */
    public static final class SideChannelManager {
        public final Context context;
        public final Handler mHandler;

        public SideChannelManager(Context context) {
            this.context = context;
            HandlerThread thread = new HandlerThread("NotificationManagerCompat");
            thread.start();
            // The callback consumes and drops every message, where AndroidX's handler binds
            // listener services and delivers queued tasks.
            this.mHandler = new Handler(thread.getLooper(), message -> true);
        }
    }
}
