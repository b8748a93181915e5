/*
 * Play services completion listener that runs on success or failure alike and passes the stored
 * PluginCall, the enabled flag and the finished Task to DorravexNativePlugin.resolvePhoneLinked.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import pe.dorravex.app.DorravexNativePlugin;

public final class TaskCompleteListener implements OnCompleteListener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final PluginCall call;
    public final boolean enabled;

    public TaskCompleteListener(final PluginCall call, final boolean enabled, final int kind) {
        this.kind = kind;
        this.call = call;
        this.enabled = enabled;
    }

    @Override
    public void onComplete(Task task) {
        // Both branches make the identical call, so kind has no effect on behaviour.
        switch (kind) {
            case 0:
                DorravexNativePlugin.resolvePhoneLinked(call, enabled, task);
                break;

            default:
                DorravexNativePlugin.resolvePhoneLinked(call, enabled, task);
        }
    }
}
