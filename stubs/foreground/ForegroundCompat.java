// Stand-in for AndroidX ServiceCompat.startForeground as the app names it (invented name): a location foreground service.
package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    private static final int NOTIFICATION_ID = 2401;

    private ForegroundCompat() {}

    public static void startForeground34(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    public static void startForeground29(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
