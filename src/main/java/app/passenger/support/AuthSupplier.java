package app.passenger.support;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Map;

import functions.Continuation2;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * A deferred call that runs on invoke(). The auth field holds a FirebaseAuth in mode 0 and a Map
 * in mode 1, depending on which constructor ran.
 */
public final class AuthSupplier implements Continuation2 {
    public final int mode;
    public final Object auth;
    public final com.getcapacitor.f0_2 call;
    public final DorravexNativePlugin plugin;

    public AuthSupplier(com.getcapacitor.f0_2 call, DorravexNativePlugin plugin, Map auth) {
        this.mode = 1;
        this.call = call;
        this.plugin = plugin;
        this.auth = auth;
    }

    @Override
    public final Object invoke() {
        // The casts below depend on that constructor-set pairing. A mismatched auth value would
        // throw ClassCastException here.
        switch (this.mode) {
            case 0:
                return DorravexNativePlugin.discardUnverifiedAccountRequest(
                        (FirebaseAuth) this.auth, this.call, this.plugin);
            default:
                return DorravexNativePlugin.deleteMyAccountResult(
                        this.call, this.plugin, (Map) this.auth);
        }
    }

    public AuthSupplier(FirebaseAuth auth, com.getcapacitor.f0_2 call, DorravexNativePlugin plugin) {
        this.mode = 0;
        this.auth = auth;
        this.call = call;
        this.plugin = plugin;
    }
}
