package app.passenger.support;

import com.getcapacitor.f0_2;
import com.google.android.gms.tasks.OnFailureListener;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Forwards a task failure, with the stored plugin and call, to the plugin handler chosen by kind.
 */
public final class FailureCallbackSet implements OnFailureListener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final DorravexNativePlugin plugin;
    public final f0_2 call;

    public FailureCallbackSet(final DorravexNativePlugin plugin, final f0_2 call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void onFailure(Exception e) {
        // Each value from 0 to 28 selects exactly one handler, and each case makes a single call.
        // kind must match the operation whose failure this listener receives, or the error is
        // reported through the wrong handler.
        switch (kind) {
            case 0:
                DorravexNativePlugin.savePassengerTrustedContact2(plugin, call, e);
                break;

            case 1:
                DorravexNativePlugin.completePassengerRideEarlyFailure(plugin, call, e);
                break;

            case 2:
                DorravexNativePlugin.onDeletePassengerPlaceFailed(plugin, call, e);
                break;

            case 3:
                DorravexNativePlugin.getOnboardingRuntimeConfigFailure(plugin, call, e);
                break;

            case 4:
                DorravexNativePlugin.quotePassengerDestinationChangeFailure(plugin, call, e);
                break;

            case 5:
                DorravexNativePlugin.getPassengerServiceOptionsFailure(plugin, call, e);
                break;

            case 6:
                DorravexNativePlugin.invokeSimpleRideCallableFailure(plugin, call, e);
                break;

            case 7:
                DorravexNativePlugin.updateCommunicationPreferencesFailure(plugin, call, e);
                break;

            case 8:
                DorravexNativePlugin.onPassengerPickupChangeFailed(plugin, call, e);
                break;

            case 9:
                DorravexNativePlugin.withOperationalDevicePayloadFailure(plugin, call, e);
                break;

            case 10:
                DorravexNativePlugin.rejectPassengerFareQuote(plugin, call, e);
                break;

            case 11:
                DorravexNativePlugin.savePassengerPlaceFailure(plugin, call, e);
                break;

            case 12:
                DorravexNativePlugin.promptLocationSettingsFailure(plugin, call, e);
                break;

            case 13:
                DorravexNativePlugin.rejectIdentityFailure(plugin, call, e);
                break;

            case 14:
                DorravexNativePlugin.registerPassengerProfileFailure(plugin, call, e);
                break;

            case 15:
                DorravexNativePlugin.changePassengerDestinationFailure(plugin, call, e);
                break;

            case 16:
                DorravexNativePlugin.onTrustedContactsFailed(plugin, call, e);
                break;

            case 17:
                DorravexNativePlugin.reportOnboardingHelpRequestFailure(plugin, call, e);
                break;

            case 18:
                DorravexNativePlugin.deleteMyAccountFailure(plugin, call, e);
                break;

            case 19:
                DorravexNativePlugin.invokeOperationalDeviceFailure(plugin, call, e);
                break;

            case 20:
                DorravexNativePlugin.submitRideRatingFailure(plugin, call, e);
                break;

            case 21:
                DorravexNativePlugin.quotePassengerPickupChangeFailure(plugin, call, e);
                break;

            case 22:
                DorravexNativePlugin.submitRideSafetyReportFailure(plugin, call, e);
                break;

            case 23:
                DorravexNativePlugin.recordContactConsentFailure(plugin, call, e);
                break;

            case 24:
                DorravexNativePlugin.forwardGeocodeDestinationError(plugin, call, e);
                break;

            case 25:
                DorravexNativePlugin.rejectTrustedContactDelete(plugin, call, e);
                break;

            case 26:
                DorravexNativePlugin.rejectPassengerProfileUpdate(plugin, call, e);
                break;

            case 27:
                DorravexNativePlugin.onRequestPassengerRideFailure(plugin, call, e);
                break;

            case 28:
                DorravexNativePlugin.onCreateSupportTicketFailed(plugin, call, e);
                break;

            default:
                // Kind 29 and any value outside 0 to 28 report through the phone registration
                // handler.
                DorravexNativePlugin.checkPhoneRegistrationAvailabilityFailure(plugin, call, e);
        }
    }
}
