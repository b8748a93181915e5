/*
 * Adapts a Play services task success to a Kotlin Function1 listener chosen at construction. The
 * mode only decides which class the listener is cast to before invoke, and every branch forwards
 * the result unchanged without inspecting it. What actually runs is decided by the listener, such
 * as a PluginDispatcher's own mode or the fields a StorageUploader captured. This mode and the
 * listener's mode are therefore separate numbers.
 */
package app.passenger.support;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class SuccessDispatcher implements OnSuccessListener {
    public final int mode;
    public final Function1 listener;

    /**
     * Nothing checks mode against the listener here, so a wrong pairing only fails once the task
     * succeeds.
     */
    public SuccessDispatcher(Function1 listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object result) {
        // Listener types by mode are: PluginInvoker for 0 and 9, VoidResultFunction for 4,
        // PluginResultFunction for 5 and 10, PluginRequestInvoker for 13, StorageUploader for 17,
        // a plain Function1 for 18 and 24. All other numbered modes take a
        // PluginDispatcher. A mismatch throws ClassCastException inside onSuccess.
        switch (this.mode) {
            case 0:
                ((PluginInvoker) this.listener).invoke(result);
                return;
            // For the PluginDispatcher modes, the result type must also match that dispatcher's
            // own mode. For example, a dispatcher in mode 2 needs a LocationSettingsRequest.
            case 1:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 2:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 3:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 4:
                ((VoidResultFunction) this.listener).invoke(result);
                return;
            case 5:
                ((PluginResultFunction) this.listener).invoke(result);
                return;
            case 6:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 7:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 8:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 9:
                ((PluginInvoker) this.listener).invoke(result);
                return;
            case 10:
                ((PluginResultFunction) this.listener).invoke(result);
                return;
            case 11:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 12:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            // PluginRequestInvoker casts the result to AuthResult itself, so a wrong result type
            // fails there rather than here.
            case 13:
                ((PluginRequestInvoker) this.listener).invoke(result);
                return;
            case 14:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 15:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 16:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            // StorageUploader casts the result to UploadTask.TaskSnapshot, so this mode suits only
            // upload tasks.
            case 17:
                ((StorageUploader) this.listener).invoke(result);
                return;
            // Modes 18 and 24 call through the Function1 interface with no cast, so any Function1
            // works and this class throws no ClassCastException for them.
            case 18:
                this.listener.invoke(result);
                return;
            case 19:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 20:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 21:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 22:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 23:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 24:
                this.listener.invoke(result);
                return;
            case 25:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 26:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 27:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            case 28:
                ((PluginDispatcher) this.listener).invoke(result);
                return;
            // Any mode above 28 or below 0 lands here and needs a CallbackDispatcher listener.
            default:
                ((CallbackDispatcher) this.listener).invoke(result);
                return;
        }
    }
}
