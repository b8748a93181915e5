/*
 * Play services task failure listener that forwards the Exception and the stored PluginCall to one
 * of thirty DorravexNativePlugin handlers, chosen by the integer kind. Most branches call an
 * instance method on the stored plugin. Kinds 0, 7, 20, 22 and 26 call static methods that take
 * the plugin as an explicit first argument. The kind is fixed at construction, and each failure
 * runs exactly one handler because every case ends in break, so the numbers must match the code
 * that creates these listeners.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnFailureListener;

import pe.dorravex.app.DorravexNativePlugin;

public final class FailureCallbackSet implements OnFailureListener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    /**
     * Both references are handed to the handler unchanged; only kind decides which handler runs.
     */
    public final DorravexNativePlugin plugin;
    public final PluginCall call;

    public FailureCallbackSet(final DorravexNativePlugin plugin, final PluginCall call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void onFailure(Exception e) {
        // There is no range check: kind 29, 100 or -1 all reach the default branch,
        // rejectPhoneRegistrationAvailability.
        switch (kind) {
            case 0:
                DorravexNativePlugin.rejectTrustedContactSave(plugin, call, e);
                break;

            case 1:
                plugin.rejectEarlyCompletion(call, e);
                break;

            case 2:
                plugin.onPassengerPlaceDeleteFailed(call, e);
                break;

            case 3:
                plugin.rejectOnboardingRuntimeConfig(call, e);
                break;

            case 4:
                plugin.rejectDestinationChangeQuote(call, e);
                break;

            case 5:
                plugin.rejectPassengerServiceOptions(call, e);
                break;

            case 6:
                plugin.rejectSimpleRideAction(call, e);
                break;

            case 7:
                DorravexNativePlugin.updateCommunicationPreferencesFailed(plugin, call, e);
                break;

            case 8:
                plugin.rejectPickupChange(call, e);
                break;

            // Kind 9 shares rejectDeviceSession with kind 0 of ErrorCallbackSet.
            case 9:
                plugin.rejectDeviceSession(call, e);
                break;

            case 10:
                plugin.rejectFareQuote(call, e);
                break;

            case 11:
                plugin.rejectPassengerPlaceSave(call, e);
                break;

            // Kind 12 covers location-settings failures, which go to onLocationSettingsFailure
            // rather than to a reject method.
            case 12:
                plugin.onLocationSettingsFailure(call, e);
                break;

            case 13:
                plugin.rejectIdentity(call, e);
                break;

            case 14:
                plugin.rejectPassengerRegistration(call, e);
                break;

            case 15:
                plugin.rejectDestinationChange(call, e);
                break;

            case 16:
                plugin.rejectPassengerTrustedContacts(call, e);
                break;

            case 17:
                plugin.rejectOnboardingHelpRequest(call, e);
                break;

            case 18:
                plugin.onMyAccountDeleteFailed(call, e);
                break;

            case 19:
                plugin.rejectOperationalDevice(call, e);
                break;

            case 20:
                DorravexNativePlugin.onRideRatingFailed(plugin, call, e);
                break;

            case 21:
                plugin.rejectPickupChangeQuote(call, e);
                break;

            case 22:
                DorravexNativePlugin.onSafetyReportFailed(plugin, call, e);
                break;

            case 23:
                plugin.rejectContactConsent(call, e);
                break;

            case 24:
                plugin.rejectDestinationSearch(call, e);
                break;

            case 25:
                plugin.onPassengerTrustedContactDeleteFailed(call, e);
                break;

            case 26:
                DorravexNativePlugin.updatePassengerProfileFailed(plugin, call, e);
                break;

            case 27:
                plugin.rejectRideRequest(call, e);
                break;

            case 28:
                plugin.rejectSupportTicket(call, e);
                break;

            default:
                plugin.rejectPhoneRegistrationAvailability(call, e);
        }
    }
}
