package app.passenger.support;

import com.getcapacitor.f0_2;

import java.util.Map;

import app.common.UnitResult;
import app.events.TaskResult;
import app.functions.OneArgFunction;
import app.payloads.RequestPayload;
import app.results.PluginResult;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginResultFunction implements OneArgFunction {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final f0_2 call;
    public final DorravexNativePlugin plugin;

    public PluginResultFunction(final f0_2 call, final DorravexNativePlugin plugin, final int kind) {
        this.kind = kind;
        this.call = call;
        this.plugin = plugin;
    }

    /**
     * Sets the same fields as the other constructor; only the order of the parameters differs.
     */
    public PluginResultFunction(final DorravexNativePlugin plugin, final f0_2 call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public Object invoke(Object value) {
        // Each branch casts value to its own type, so the value passed in must match the type for
        // the kind that was set.
        switch (kind) {
            case 0:
                return DorravexNativePlugin.submitRideRatingResult(call, plugin, (Map) value);

            case 1:
                return DorravexNativePlugin.createPassengerAccount2(call, plugin, (RequestPayload) value);

            case 2:
                return DorravexNativePlugin.updatePassengerWaitingLocation2(call, plugin, (Map) value);

            case 3:
                return DorravexNativePlugin.resendEmailVerificationFallback(plugin, call, (Exception) value);

            case 4:
                return DorravexNativePlugin.deleteMyAccount2(plugin, call, (PluginResult) value);

            case 5:
                return DorravexNativePlugin.getPassengerRideHistory2(call, plugin, (TaskResult) value);

            case 6:
                return DorravexNativePlugin.linkPendingGoogleCredential(call, plugin, (RequestPayload) value);

            case 7:
                return DorravexNativePlugin.submitRideSafetyReport2(call, plugin, (Map) value);

            default:
                // Kind 8 and any unlisted value finish sign-in and ignore value.
                plugin.finishSignIn(call);
                return UnitResult.INSTANCE;
        }
    }
}
