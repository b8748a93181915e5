package app.passenger.support;

import com.getcapacitor.f0_2;

import app.functions.OneArgFunction;
import app.results.PluginResult;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Passes the stored call and text, together with a PluginResult, to the handler chosen by kind,
 * and returns that handler's result.
 */
public final class PluginInvoker implements OneArgFunction {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final f0_2 call;
    public final String text;

    public PluginInvoker(final f0_2 call, final String text, final int kind) {
        this.kind = kind;
        this.call = call;
        this.text = text;
    }

    @Override
    public Object invoke(Object o) {
        // Every branch casts o to PluginResult, so any other non-null argument throws
        // ClassCastException.
        switch (kind) {
            case 0:
                return DorravexNativePlugin.completePassengerRideEarly2(call, text, (PluginResult) o);

            case 1:
                return DorravexNativePlugin.quotePassengerDestinationChangeRequest(call, text, (PluginResult) o);

            case 2:
                return DorravexNativePlugin.changePassengerPickupAcknowledgement(call, text, (PluginResult) o);

            case 3:
                return DorravexNativePlugin.invokeRideFunctionPayload(call, text, (PluginResult) o);

            case 4:
                return DorravexNativePlugin.changePassengerDestinationRequest(call, text, (PluginResult) o);

            case 5:
                return DorravexNativePlugin.quotePassengerPickupChange2(call, text, (PluginResult) o);

            case 6:
                return DorravexNativePlugin.forwardSupportCallable(call, text, (PluginResult) o);

            default:
                // Kind 7 and any unlisted value go to the availability handler.
                return DorravexNativePlugin.checkPassengerAvailability2(call, text, (PluginResult) o);
        }
    }
}
