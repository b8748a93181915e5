package app.passenger.support;

import com.getcapacitor.f0_2;
import com.google.android.gms.tasks.OnFailureListener;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Failure listener for operations whose handlers take only the call, without the plugin instance.
 */
public final class SimpleFailureCallback implements OnFailureListener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;
    public final f0_2 call;

    public SimpleFailureCallback(final f0_2 call, final int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public void onFailure(Exception e) {
        // Kinds 0 to 11 select one handler each. Kind 12 and every unlisted value report through
        // the onboarding event handler.
        switch (kind) {
            case 0:
                DorravexNativePlugin.failGetPassengerPlaces(call, e);
                break;

            case 1:
                DorravexNativePlugin.getMobileReleasePolicyFailure(call, e);
                break;

            case 2:
                DorravexNativePlugin.onSignInWithEmailFailed(call, e);
                break;

            case 3:
                DorravexNativePlugin.createPassengerAccountFailure(call, e);
                break;

            case 4:
                DorravexNativePlugin.previewPassengerRouteFailure(call, e);
                break;

            case 5:
                DorravexNativePlugin.onPushRegistrationFailed(call, e);
                break;

            case 6:
                DorravexNativePlugin.getPassengerRideHistoryFailure(call, e);
                break;

            case 7:
                DorravexNativePlugin.sendPasswordResetFailure(call, e);
                break;

            case 8:
                DorravexNativePlugin.forwardNearbyUnitsPreviewError(call, e);
                break;

            case 9:
                DorravexNativePlugin.onRefreshFirebaseUserFailure(call, e);
                break;

            case 10:
                DorravexNativePlugin.autocompletePassengerDestinationFailure(call, e);
                break;

            case 11:
                DorravexNativePlugin.getPassengerAccountStateFailure(call, e);
                break;

            default:
                DorravexNativePlugin.reportOnboardingEventFailure(call, e);
        }
    }
}
