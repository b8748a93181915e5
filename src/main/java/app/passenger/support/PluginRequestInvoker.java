package app.passenger.support;

import com.getcapacitor.PluginCall;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Captures the plugin, user, call and retry flag, so a later AuthResult can go
 * to onPhoneCredentialLinked. SuccessDispatcher mode 13 casts its listener to this class.
 */
public final class PluginRequestInvoker implements Function1<Object, Object> {
    public final DorravexNativePlugin plugin;
    public final FirebaseUser request;
    public final PluginCall call;
    public final boolean retry;

    public PluginRequestInvoker(DorravexNativePlugin plugin, FirebaseUser request,
                         PluginCall call, boolean retry) {
        this.plugin = plugin;
        this.request = request;
        this.call = call;
        this.retry = retry;
    }

    @Override
    public final Object invoke(Object value) {
        boolean retry = this.retry;
        this.plugin.onPhoneCredentialLinked(
                this.request, this.call, retry, (AuthResult) value); return Unit.INSTANCE;
    }
}
