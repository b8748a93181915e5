package app.passenger.support;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Hands a completed task, whether it succeeded or failed, to the plugin. The (call, plugin)
 * constructor selects the Firebase user refresh handler.
 */
public final class TaskCompleteListener2 implements OnCompleteListener {
    public final int mode;
    public final com.getcapacitor.f0_2 call;
    public final DorravexNativePlugin plugin;

    public TaskCompleteListener2(com.getcapacitor.f0_2 call, DorravexNativePlugin plugin) {
        this.mode = 1;
        this.call = call;
        this.plugin = plugin;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.mode) {
            case 0:
                DorravexNativePlugin.requestPassengerHome2(this.call, this.plugin, task);
                return;
            default:
                DorravexNativePlugin.refreshFirebaseUserTaskHandler(this.call, this.plugin, task);
                return;
        }
    }

    /**
     * The (plugin, call) parameter order selects the home-request handler, in mode 0.
     */
    public TaskCompleteListener2(DorravexNativePlugin plugin, com.getcapacitor.f0_2 call) {
        this.mode = 0;
        this.plugin = plugin;
        this.call = call;
    }
}
