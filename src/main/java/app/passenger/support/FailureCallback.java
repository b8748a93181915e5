/*
 * Routes a failed Play services task to one of two plugin failure handlers, passing along the
 * call, the retry flag and the exception. Argument order picks the handler: (plugin, call, retry)
 * sets mode 0 for rejectRideFunction, and (retry, call, plugin) sets mode 1 for
 * onPassengerHomeFailure.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnFailureListener;

import pe.dorravex.app.DorravexNativePlugin;

public final class FailureCallback implements OnFailureListener {
    public final int mode;
    public final DorravexNativePlugin plugin;
    public final PluginCall call;
    /**
     * Only passed through to the failure handler with the exception; nothing here branches on it.
     */
    public final boolean retry;

    public FailureCallback(DorravexNativePlugin plugin, PluginCall call, boolean retry) {
        this.mode = 0;
        this.plugin = plugin;
        this.call = call;
        this.retry = retry;
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (this.mode) {
            case 0:
                this.plugin.rejectRideFunction(this.call, this.retry, exception);
                return;
            default:
                this.plugin.onPassengerHomeFailure(this.call, this.retry, exception);
                return;
        }
    }

    public FailureCallback(boolean retry, PluginCall call, DorravexNativePlugin plugin) {
        this.mode = 1;
        this.retry = retry;
        this.call = call;
        this.plugin = plugin;
    }
}
