/*
 * Kotlin one-argument callback that casts its argument to the type the chosen DorravexNativePlugin
 * handler expects, calls that handler with the stored call and plugin, and returns Unit. Kinds 0,
 * 2 and 7 take a Map and call static methods. Kinds 1 and 6 take an AuthResult, kind 3 an
 * Exception, kind 4 an HttpsCallableResult and kind 5 a QuerySnapshot.
 */
package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginResultFunction implements Function1<Object, Object> {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final PluginCall call;
    public final DorravexNativePlugin plugin;

    /**
     * The two constructors differ only in parameter order and fill the same three fields.
     */
    public PluginResultFunction(final PluginCall call, final DorravexNativePlugin plugin, final int kind) {
        this.kind = kind;
        this.call = call;
        this.plugin = plugin;
    }

    public PluginResultFunction(final DorravexNativePlugin plugin, final PluginCall call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0:
                DorravexNativePlugin.onRideRatingPrepared(call, plugin, (Map) value); return Unit.INSTANCE;

            case 1:
                plugin.finishPassengerAccountCreation(call, (AuthResult) value); return Unit.INSTANCE;

            case 2:
                DorravexNativePlugin.updatePassengerWaitingLocationPrepared(call, plugin, (Map) value); return Unit.INSTANCE;

            // Kind 3 expects an Exception and passes it to rejectEmailVerification; a value of any
            // other non-null type throws ClassCastException.
            case 3:
                plugin.rejectEmailVerification(call, (Exception) value); return Unit.INSTANCE;

            case 4:
                plugin.onMyAccountDeleted(call, (HttpsCallableResult) value); return Unit.INSTANCE;

            case 5:
                plugin.resolvePassengerRideHistory(call, (QuerySnapshot) value); return Unit.INSTANCE;

            case 6:
                plugin.onPendingGoogleCredentialLinked(call, (AuthResult) value); return Unit.INSTANCE;

            case 7:
                DorravexNativePlugin.onSafetyReportPrepared(call, plugin, (Map) value); return Unit.INSTANCE;

            // The default branch ignores the argument, so for a kind outside 0 to 7 any value,
            // null included, just runs finishSignIn.
            default:
                plugin.finishSignIn(call);
                return Unit.INSTANCE;
        }
    }
}
