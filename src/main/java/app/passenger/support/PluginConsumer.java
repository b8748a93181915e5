package app.passenger.support;

import app.events.Listener;
import app.events.Responder;
import app.events.TaskResult;
import app.payloads.CallPayload;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginConsumer implements Listener {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final DorravexNativePlugin plugin;
    public final CallPayload call;

    public PluginConsumer(final DorravexNativePlugin plugin, final CallPayload call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    /**
     * Both handlers receive value as a TaskResult, so any other type throws ClassCastException.
     * Only kind 0 picks the ride listener.
     */
    @Override
    public void onEvent(Object value, Responder responder) {
        switch (kind) {
            case 0:
                DorravexNativePlugin.startRideMessageListener2(plugin, call, (TaskResult) value, responder);
                break;

            default:
                DorravexNativePlugin.startSupportMessageListener2(plugin, call, (TaskResult) value, responder);
        }
    }
}
