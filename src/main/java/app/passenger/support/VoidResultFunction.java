package app.passenger.support;

import app.functions.Continuation2;
import app.functions.OneArgFunction;
import app.results.PluginResult;

import pe.dorravex.app.DorravexNativePlugin;

public final class VoidResultFunction implements OneArgFunction {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final Continuation2 continuation;

    public VoidResultFunction(final Continuation2 continuation, final int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public Object invoke(Object value) {
        // Kind 0 expects a PluginResult. Every other kind casts to Void, so value must be null
        // there.
        switch (kind) {
            case 0:
                return DorravexNativePlugin.sendEmailVerification2(continuation, (PluginResult) value);

            default:
                return DorravexNativePlugin.onEmailVerificationSent(continuation, (Void) value);
        }
    }
}
