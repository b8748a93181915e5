package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.firebase.functions.HttpsCallableResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Passes the stored call and text, together with an HttpsCallableResult, to the handler chosen by kind,
 * and returns that handler's result.
 */
public final class PluginInvoker implements Function1<Object, Object> {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final PluginCall call;
    public final String text;

    public PluginInvoker(final PluginCall call, final String text, final int kind) {
        this.kind = kind;
        this.call = call;
        this.text = text;
    }

    @Override
    public Object invoke(Object o) {
        // Every branch casts o to HttpsCallableResult, so any other non-null argument throws
        // ClassCastException.
        switch (kind) {
            case 0:
                DorravexNativePlugin.resolveEarlyCompletion(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            case 1:
                DorravexNativePlugin.resolveDestinationChangeQuote(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            case 2:
                DorravexNativePlugin.resolveRideChange(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            case 3:
                DorravexNativePlugin.resolveRideFunction(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            case 4:
                DorravexNativePlugin.resolveRideChange(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            case 5:
                DorravexNativePlugin.resolvePickupChangeQuote(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            case 6:
                DorravexNativePlugin.resolveSupportAction(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;

            default:
                // Kind 7 and any unlisted value go to the availability handler.
                DorravexNativePlugin.resolvePassengerAvailability(call, text, (HttpsCallableResult) o); return Unit.INSTANCE;
        }
    }
}
