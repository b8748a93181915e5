package app.passenger.support;

import data.ListenerRegistration;

import events.Responder;
import events.ResultCallback;
import events.Snapshot;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Forwards snapshot results to one of two listener handlers. The payload type depends on the mode:
 * mode 0 needs a ListenerRegistration and any other mode a String. The tag is passed through
 * unchanged.
 */
public final class PluginResultCallback implements ResultCallback {
    public final int mode;
    public final int tag;
    public final DorravexNativePlugin plugin;
    public final Object payload;

    public PluginResultCallback(int tag, DorravexNativePlugin plugin, Object payload, int mode) {
        this.mode = mode;
        this.tag = tag;
        this.plugin = plugin;
        this.payload = payload;
    }

    @Override
    public final void onResult(Object value, Responder responseAction) {
        // The value must be a Snapshot in both modes, or the cast throws.
        switch (this.mode) {
            case 0:
                DorravexNativePlugin.startActiveRideListener2(this.tag, this.plugin,
                        (ListenerRegistration) this.payload, (Snapshot) value, responseAction);
                return;
            default:
                DorravexNativePlugin.startLiveLocationListener2(this.tag, this.plugin,
                        (String) this.payload, (Snapshot) value, responseAction);
                return;
        }
    }
}
