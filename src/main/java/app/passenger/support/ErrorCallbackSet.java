/*
 * Play services task failure listener that sends the Exception and the stored PluginCall to one of
 * six DorravexNativePlugin failure handlers, chosen by kind. Kinds 0 to 3 call instance methods,
 * kind 4 calls a static method that takes the plugin as an explicit argument, and any other kind
 * goes to rejectReferralSummary.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnFailureListener;

import pe.dorravex.app.DorravexNativePlugin;

public final class ErrorCallbackSet implements OnFailureListener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final DorravexNativePlugin plugin;
    public final PluginCall call;

    public ErrorCallbackSet(final DorravexNativePlugin plugin, final PluginCall call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void onFailure(Exception e) {
        // Kind 0 reaches the same rejectDeviceSession handler as kind 9 of FailureCallbackSet.
        switch (kind) {
            case 0:
                plugin.rejectDeviceSession(call, e);
                break;

            case 1:
                plugin.rejectSupportAction(call, e);
                break;

            case 2:
                plugin.rejectPassengerAvailability(call, e);
                break;

            case 3:
                plugin.onGoogleCredentialLinkFailed(call, e);
                break;

            case 4:
                DorravexNativePlugin.updatePassengerWaitingLocationFailed(plugin, call, e);
                break;

            // Every value outside 0 to 4, negatives included, ends up here.
            default:
                plugin.rejectReferralSummary(call, e);
        }
    }
}
