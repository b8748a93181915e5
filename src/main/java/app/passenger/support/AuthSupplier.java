/*
 * Defers one of two account-cleanup calls on the plugin until invoke runs, as a Kotlin no-argument
 * function. The constructor used fixes the mode: the FirebaseAuth form sets 0 and later calls
 * finishDiscardUnverifiedAccount, while the Map form sets 1 and later calls resolveAccountDeleted.
 */
package app.passenger.support;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Map;

import com.getcapacitor.PluginCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import pe.dorravex.app.DorravexNativePlugin;

public final class AuthSupplier implements Function0<Object> {
    public final int mode;
    /**
     * Holds either the FirebaseAuth or the Map. The cast in invoke always matches it, because mode
     * is final and each constructor sets both together.
     */
    public final Object auth;
    public final PluginCall call;
    public final DorravexNativePlugin plugin;

    public AuthSupplier(PluginCall call, DorravexNativePlugin plugin, Map auth) {
        this.mode = 1;
        this.call = call;
        this.plugin = plugin;
        this.auth = auth;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.plugin.finishDiscardUnverifiedAccount(
                        (FirebaseAuth) this.auth, this.call); return Unit.INSTANCE;
            default:
                this.plugin.resolveAccountDeleted(
                        this.call, (Map) this.auth); return Unit.INSTANCE;
        }
    }

    public AuthSupplier(FirebaseAuth auth, PluginCall call, DorravexNativePlugin plugin) {
        this.mode = 0;
        this.auth = auth;
        this.call = call;
        this.plugin = plugin;
    }
}
