package app.passenger.support;

import com.getcapacitor.f0_2;

import java.util.Map;

import app.functions.OneArgFunction;
import app.payloads.RequestPayload;
import app.results.PluginResult;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginCallFunction implements OneArgFunction {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final f0_2 call;
    public final String text;
    public final DorravexNativePlugin plugin;

    public PluginCallFunction(final f0_2 call, final String text, final DorravexNativePlugin plugin, final int kind) {
        this.kind = kind;
        this.call = call;
        this.text = text;
        this.plugin = plugin;
    }

    /**
     * Always sets kind 1. The parameter order differs from the kind-0 constructor, so the two are
     * told apart by parameter types.
     */
    public PluginCallFunction(String text, final DorravexNativePlugin plugin, final f0_2 call) {
        this.kind = 1;
        this.text = text;
        this.plugin = plugin;
        this.call = call;
    }

    public PluginCallFunction(final DorravexNativePlugin plugin, final f0_2 call, String text) {
        // Always sets kind 0, the email sign-in path.
        this.kind = 0;
        this.plugin = plugin;
        this.call = call;
        this.text = text;
    }

    @Override
    public Object invoke(Object value) {
        // Kind 0 expects a RequestPayload, kind 1 a PluginResult and kinds 2 to 6 a Map; a
        // mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                return DorravexNativePlugin.signInWithEmailResult(plugin, call, text, (RequestPayload) value);

            case 1:
                return DorravexNativePlugin.reverseGeocodePassengerOriginCloudRequest(text, plugin, call, (PluginResult) value);

            case 2:
                return DorravexNativePlugin.quotePassengerDestinationChange2(call, text, plugin, (Map) value);

            case 3:
                return DorravexNativePlugin.quotePassengerPickupChangeResult(call, text, plugin, (Map) value);

            case 4:
                return DorravexNativePlugin.changePassengerDestination2(call, text, plugin, (Map) value);

            case 5:
                return DorravexNativePlugin.changePassengerPickupResult(call, text, plugin, (Map) value);

            default:
                // Kind 6 and any value outside 0 to 5 end here.
                return DorravexNativePlugin.completePassengerRideEarlyResult(call, text, plugin, (Map) value);
        }
    }
}
