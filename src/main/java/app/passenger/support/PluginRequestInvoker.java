package app.passenger.support;

import data.ListenerRegistration;
import data.PhoneCredentialResult;

import functions.OneArgFunction;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Captures the plugin, registration, call and retry flag, so a later PhoneCredentialResult can go
 * to linkPhoneCredential2. SuccessDispatcher mode 13 casts its listener to this class.
 */
public final class PluginRequestInvoker implements OneArgFunction {
    public final DorravexNativePlugin plugin;
    public final ListenerRegistration request;
    public final com.getcapacitor.f0_2 call;
    public final boolean retry;

    public PluginRequestInvoker(DorravexNativePlugin plugin, ListenerRegistration request,
                         com.getcapacitor.f0_2 call, boolean retry) {
        this.plugin = plugin;
        this.request = request;
        this.call = call;
        this.retry = retry;
    }

    @Override
    public final Object invoke(Object value) {
        boolean retry = this.retry;
        return DorravexNativePlugin.linkPhoneCredential2(
                this.plugin, this.request, this.call, retry, (PhoneCredentialResult) value);
    }
}
