/*
 * Kotlin one-argument success callback that forwards a result, together with the stored PluginCall
 * and text, to one of seven DorravexNativePlugin handlers chosen by kind, then returns Unit. Kind
 * 0 handles an email sign-in AuthResult, kind 1 a cloud-address HttpsCallableResult, and the
 * remaining kinds a Map for destination and pickup changes or early completion.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginCallFunction implements Function1<Object, Object> {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final PluginCall call;
    public final String text;
    public final DorravexNativePlugin plugin;

    /**
     * General constructor; any kind outside 0 to 5 selects callCompleteRideEarly.
     */
    public PluginCallFunction(final PluginCall call, final String text, final DorravexNativePlugin plugin, final int kind) {
        this.kind = kind;
        this.call = call;
        this.text = text;
        this.plugin = plugin;
    }

    /**
     * Shortcut constructor that fixes kind 1, so the instance forwards to resolveCloudAddress.
     */
    public PluginCallFunction(String text, final DorravexNativePlugin plugin, final PluginCall call) {
        this.kind = 1;
        this.text = text;
        this.plugin = plugin;
        this.call = call;
    }

    /**
     * Shortcut constructor that fixes kind 0, the email sign-in handler. It differs from the one
     * above only in parameter order, and that order is what decides the kind.
     */
    public PluginCallFunction(final DorravexNativePlugin plugin, final PluginCall call, String text) {
        this.kind = 0;
        this.plugin = plugin;
        this.call = call;
        this.text = text;
    }

    @Override
    public Object invoke(Object value) {
        // Kind 0 expects an AuthResult, kind 1 an HttpsCallableResult and kinds 2 to 6 a Map; a
        // mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                DorravexNativePlugin.onEmailSignInSuccess(plugin, call, text, (AuthResult) value); return Unit.INSTANCE;

            case 1:
                plugin.resolveCloudAddress(call, text, (HttpsCallableResult) value); return Unit.INSTANCE;

            // Kinds 2 and 3 quote a change and kinds 4 and 5 apply one; within each pair,
            // destination comes first and pickup second.
            case 2:
                plugin.quoteDestinationChange(call, text, (Map) value); return Unit.INSTANCE;

            case 3:
                plugin.quotePickupChange(call, text, (Map) value); return Unit.INSTANCE;

            case 4:
                plugin.callChangeRideDestination(call, text, (Map) value); return Unit.INSTANCE;

            case 5:
                plugin.callChangeRidePickup(call, text, (Map) value); return Unit.INSTANCE;

            default:
                plugin.callCompleteRideEarly(call, text, (Map) value); return Unit.INSTANCE;
        }
    }
}
