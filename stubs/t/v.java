// Stand-in for AndroidX core's NotificationManagerCompat.SideChannelManager (minified name as the files write it).
package t;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/** Queues side-channel tasks; with no side-channel listener service on this device they are dropped. */
public final class v {
    public final Context context;
    public final Handler b_3;

    public v(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("NotificationManagerCompat");
        thread.start();
        this.b_3 = new Handler(thread.getLooper(), message -> true);
    }
}
