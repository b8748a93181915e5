/*
 * Turns a completed request's result into a reply on one Capacitor PluginCall, with the mode
 * selecting a static handler on DorravexNativePlugin. Only the call is captured, so each handler
 * gets the call plus the cast result where it needs one. SuccessDispatcher invokes these in most
 * of its modes and passes the task result straight through. Every branch returns Unit.INSTANCE to
 * meet the Kotlin Function1 contract.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.firebase.functions.HttpsCallableResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import location.LocationSettingsRequest;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginDispatcher implements Function1<Object, Object> {
    public final int mode;
    public final PluginCall call;

    /**
     * mode is not range-checked. Any value outside 0 to 26, including negatives, runs the default
     * branch, resolveTrustedContactSaved.
     */
    public PluginDispatcher(PluginCall call, int mode) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final Object invoke(Object value) {
        // Each cast must match what the caller supplies for that mode. Most modes take a
        // HttpsCallableResult, but 2 takes a LocationSettingsRequest, 4 a String, 13 an Exception and 15
        // a Void. A mismatch throws ClassCastException here rather than at construction.
        switch (this.mode) {
            // A null value passes these casts, so handling of null is left to each handler.
            case 0:
                DorravexNativePlugin.resolveSavedPassengerPlace(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 1:
                DorravexNativePlugin.resolveRoutePreview(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 2:
                DorravexNativePlugin.resolveLocationSettingsEnabled(this.call, (LocationSettingsRequest) value); return Unit.INSTANCE;
            case 3:
                DorravexNativePlugin.resolveIdentityResult(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 4:
                DorravexNativePlugin.resolvePushRegistration(this.call, (String) value); return Unit.INSTANCE;
            case 5:
                DorravexNativePlugin.resolvePassengerTrustedContacts(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            // Modes 6, 10 and 23 ignore the value and answer with the flag "ok" set to true. No
            // cast is made, so any result type, including null, is accepted.
            case 6:
                DorravexNativePlugin.resolveFlag(this.call, "ok", true); return Unit.INSTANCE;
            case 7:
                DorravexNativePlugin.onSafetyReportSucceeded(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            // Resolves the call with no payload; the value is not read.
            case 8:
                this.call.resolve(); return Unit.INSTANCE;
            case 9:
                DorravexNativePlugin.onRideRatingSucceeded(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 10:
                DorravexNativePlugin.resolveFlag(this.call, "ok", true); return Unit.INSTANCE;
            case 11:
                DorravexNativePlugin.resolveDestinationGeocode(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            // Only the call is passed; the value is not inspected.
            case 12:
                DorravexNativePlugin.onPassengerTrustedContactDeleted(this.call); return Unit.INSTANCE;
            case 13:
                DorravexNativePlugin.rejectVerificationAfterCreation(this.call, (Exception) value); return Unit.INSTANCE;
            // Modes 14 and 15 reach the same handler name through different overloads, 14 with a
            // HttpsCallableResult and 15 with a Void. The caller must therefore pick the mode by
            // which kind of task produced the value.
            case 14:
                DorravexNativePlugin.resolvePasswordResetSent(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 15:
                DorravexNativePlugin.resolvePasswordResetSent(this.call, (Void) value); return Unit.INSTANCE;
            case 16:
                DorravexNativePlugin.resolveNearbyUnitsPreview(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 17:
                DorravexNativePlugin.updatePassengerProfileSucceeded(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 18:
                DorravexNativePlugin.resolveRideRequest(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 19:
                DorravexNativePlugin.resolvePassengerHome(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 20:
                DorravexNativePlugin.resolveSupportTicket(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 21:
                DorravexNativePlugin.resolveDestinationSuggestions(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 22:
                DorravexNativePlugin.resolvePassengerAccountState(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 23:
                DorravexNativePlugin.resolveFlag(this.call, "ok", true); return Unit.INSTANCE;
            case 24:
                DorravexNativePlugin.resolvePhoneRegistrationAvailability(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 25:
                DorravexNativePlugin.updatePassengerWaitingLocationSucceeded(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            case 26:
                DorravexNativePlugin.resolveReferralSummary(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
            // Mode 27 and any unlisted mode land here and expect a HttpsCallableResult.
            default:
                DorravexNativePlugin.resolveTrustedContactSaved(this.call, (HttpsCallableResult) value); return Unit.INSTANCE;
        }
    }
}
