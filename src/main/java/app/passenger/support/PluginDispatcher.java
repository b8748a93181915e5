package app.passenger.support;

import functions.OneArgFunction;

import location.LocationSettingsRequest;

import payload.PluginPayload;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * One function class serves many plugin continuations. The mode picks the static handler, and the
 * call is passed through to every handler unchanged.
 */
public final class PluginDispatcher implements OneArgFunction {
    public final int mode;
    public final com.getcapacitor.f0_2 call;

    /**
     * The mode is not range-checked. Its values are tied to the case numbers below, so renumbering
     * a case changes behaviour at every place that constructs this class.
     */
    public PluginDispatcher(com.getcapacitor.f0_2 call, int mode) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final Object invoke(Object value) {
        // Each cast must match what the caller supplies for that mode. Most modes take a
        // PluginPayload, but 2 takes a LocationSettingsRequest, 4 a String, 13 an Exception and 15
        // a Void. A mismatch throws ClassCastException here rather than at construction.
        switch (this.mode) {
            case 0:
                return DorravexNativePlugin.savePassengerPlacePayload(this.call, (PluginPayload) value);
            case 1:
                return DorravexNativePlugin.previewPassengerRoute2(this.call, (PluginPayload) value);
            case 2:
                return DorravexNativePlugin.promptLocationSettingsRequest(this.call, (LocationSettingsRequest) value);
            case 3:
                return DorravexNativePlugin.callIdentityFunction2(this.call, (PluginPayload) value);
            case 4:
                return DorravexNativePlugin.getPushRegistrationRequest(this.call, (String) value);
            case 5:
                return DorravexNativePlugin.getPassengerTrustedContacts3(this.call, (PluginPayload) value);
            case 6:
                return DorravexNativePlugin.reportOnboardingHelpRequest2(this.call, (PluginPayload) value);
            case 7:
                return DorravexNativePlugin.submitRideSafetyReportPayload(this.call, (PluginPayload) value);
            case 8:
                return DorravexNativePlugin.invokeOperationalDeviceResult(this.call, (PluginPayload) value);
            case 9:
                return DorravexNativePlugin.completeRideRating(this.call, (PluginPayload) value);
            case 10:
                return DorravexNativePlugin.recordContactConsentResult(this.call, (PluginPayload) value);
            case 11:
                return DorravexNativePlugin.geocodePassengerDestination2(this.call, (PluginPayload) value);
            case 12:
                return DorravexNativePlugin.deletePassengerTrustedContactResult(this.call, (PluginPayload) value);
            case 13:
                return DorravexNativePlugin.forwardCreatePassengerAccountError(this.call, (Exception) value);
            case 14:
                return DorravexNativePlugin.sendPasswordResetPayload(this.call, (PluginPayload) value);
            case 15:
                return DorravexNativePlugin.sendPasswordResetResult(this.call, (Void) value);
            case 16:
                return DorravexNativePlugin.getNearbyUnitsPreview2(this.call, (PluginPayload) value);
            case 17:
                return DorravexNativePlugin.updatePassengerProfilePayload(this.call, (PluginPayload) value);
            case 18:
                return DorravexNativePlugin.requestPassengerRideRequest(this.call, (PluginPayload) value);
            case 19:
                return DorravexNativePlugin.requestPassengerHome3(this.call, (PluginPayload) value);
            case 20:
                return DorravexNativePlugin.createSupportTicket2(this.call, (PluginPayload) value);
            case 21:
                return DorravexNativePlugin.autocompletePassengerDestination2(this.call, (PluginPayload) value);
            case 22:
                return DorravexNativePlugin.forwardPassengerAccountState(this.call, (PluginPayload) value);
            case 23:
                return DorravexNativePlugin.reportOnboardingEvent2(this.call, (PluginPayload) value);
            case 24:
                return DorravexNativePlugin.checkPhoneRegistration(this.call, (PluginPayload) value);
            case 25:
                return DorravexNativePlugin.updatePassengerWaitingLocationPayload(this.call, (PluginPayload) value);
            case 26:
                return DorravexNativePlugin.getMyReferralSummary2(this.call, (PluginPayload) value);
            // Any mode outside 0..26 lands here, so an unknown mode reaches the trusted-contact
            // save handler instead of failing.
            default:
                return DorravexNativePlugin.buildSavePassengerTrustedContactRequest(this.call, (PluginPayload) value);
        }
    }
}
