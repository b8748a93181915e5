/*
 * Completion listener for a plugin call whose behaviour is fixed by the constructor that built it.
 * Mode 0 hands the call and the finished task to onPassengerRoleRefreshed; any other mode resolves
 * the call with the plugin's Firebase status. The second path never inspects the task's outcome,
 * so a failed task still resolves the call.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Hands a completed task, whether it succeeded or failed, to the plugin. The (call, plugin)
 * constructor selects the Firebase user refresh handler.
 */
public final class UserRefreshListener implements OnCompleteListener {
    public final int mode;
    public final PluginCall call;
    public final DorravexNativePlugin plugin;

    public UserRefreshListener(PluginCall call, DorravexNativePlugin plugin) {
        this.mode = 1;
        this.call = call;
        this.plugin = plugin;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.mode) {
            case 0:
                this.plugin.onPassengerRoleRefreshed(this.call, task);
                return;
            default:
                this.call.resolve(this.plugin.firebaseStatus());
                return;
        }
    }

    /**
     * The (plugin, call) parameter order selects the home-request handler, in mode 0.
     */
    public UserRefreshListener(DorravexNativePlugin plugin, PluginCall call) {
        this.mode = 0;
        this.plugin = plugin;
        this.call = call;
    }
}
