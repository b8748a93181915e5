// Stand-in for AndroidX's ProfileInstallReceiver (no baseline profiles are installed here).
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    /**
     * Ignores all broadcasts, unlike AndroidX.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
