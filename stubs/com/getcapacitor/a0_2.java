// Stand-in for Capacitor's MessageHandler (minified a0_2): only its Cordova plugin manager field c, which z_2 calls.
package com.getcapacitor;

public final class a0_2 {
    public interface CordovaPlugins {
        void a(String service, String action, String callbackId, String args);
    }

    public CordovaPlugins c;
}
