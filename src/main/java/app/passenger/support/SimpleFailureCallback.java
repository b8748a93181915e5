/*
 * Play services task failure listener that passes the stored PluginCall and the Exception to one
 * of thirteen static DorravexNativePlugin handlers, chosen by kind.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnFailureListener;

import pe.dorravex.app.DorravexNativePlugin;

public final class SimpleFailureCallback implements OnFailureListener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;
    /**
     * Only the call is kept, because every handler reached here is static and needs no plugin
     * instance.
     */
    public final PluginCall call;

    public SimpleFailureCallback(final PluginCall call, final int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public void onFailure(Exception e) {
        // Kinds 0 to 11 each have their own handler; every other value, negatives included, goes
        // to rejectOnboardingEvent.
        switch (kind) {
            case 0:
                DorravexNativePlugin.rejectPassengerPlaces(call, e);
                break;

            case 1:
                DorravexNativePlugin.rejectReleasePolicy(call, e);
                break;

            case 2:
                DorravexNativePlugin.rejectEmailSignIn(call, e);
                break;

            case 3:
                DorravexNativePlugin.rejectPassengerAccountCreation(call, e);
                break;

            case 4:
                DorravexNativePlugin.rejectRoutePreview(call, e);
                break;

            case 5:
                DorravexNativePlugin.rejectPushRegistration(call, e);
                break;

            case 6:
                DorravexNativePlugin.rejectPassengerRideHistory(call, e);
                break;

            case 7:
                DorravexNativePlugin.rejectAuthPasswordReset(call, e);
                break;

            // Kind 8 is the only branch that passes the failure to a handler named resolve rather
            // than reject.
            case 8:
                DorravexNativePlugin.resolveNearbyUnitsUnavailable(call, e);
                break;

            case 9:
                DorravexNativePlugin.rejectUserRefresh(call, e);
                break;

            case 10:
                DorravexNativePlugin.rejectDestinationSuggestions(call, e);
                break;

            case 11:
                DorravexNativePlugin.rejectPassengerAccountState(call, e);
                break;

            default:
                DorravexNativePlugin.rejectOnboardingEvent(call, e);
        }
    }
}
