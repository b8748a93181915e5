package app.passenger.support;

import com.google.android.gms.tasks.OnSuccessListener;

import app.callbacks.Callback1;
import app.functions.OneArgFunction;
import app.handlers.Callback3;
import app.maps2.MapsHandler;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Routes a success value by kind. callback must have the type that kind's branch casts to, or
 * onSuccess throws ClassCastException.
 */
public final class SuccessCallback implements OnSuccessListener {

    // Selects how the success value is passed on.
    public final int kind;

    public final OneArgFunction callback;

    public SuccessCallback(final OneArgFunction callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            case 0:
                DorravexNativePlugin.linkPendingGoogleCredentialOrFinish2((PluginResultFunction) callback, value);
                break;

            case 1:
                DorravexNativePlugin.onSupportCallableResult((PluginInvoker) callback, value);
                break;

            case 2:
                DorravexNativePlugin.checkPassengerAvailabilitySuccess((PluginInvoker) callback, value);
                break;

            case 3:
                DorravexNativePlugin.updatePassengerWaitingLocationSuccess((PluginDispatcher) callback, value);
                break;

            case 4:
                DorravexNativePlugin.getMyReferralSummarySuccess((PluginDispatcher) callback, value);
                break;

            // Kinds 5 to 12 invoke the callback directly and skip the plugin.
            case 5:
                ((PluginResultFunction) callback).invoke(value);
                break;

            case 6:
                ((CallbackDispatcher) callback).invoke(value);
                break;

            // Kinds 7 and 9 and any unlisted value share the Callback1 branch; kinds 10 and 11
            // both use ServiceFieldSetter.
            case 7:
                ((Callback1) callback).invoke(value);
                break;

            case 8:
                ((MapsHandler) callback).invoke(value);
                break;

            case 9:
                ((Callback1) callback).invoke(value);
                break;

            case 10:
                ((ServiceFieldSetter) callback).invoke(value);
                break;

            case 11:
                ((ServiceFieldSetter) callback).invoke(value);
                break;

            case 12:
                ((Callback3) callback).invoke(value);
                break;

            default:
                ((Callback1) callback).invoke(value);
        }
    }
}
