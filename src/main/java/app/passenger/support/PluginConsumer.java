package app.passenger.support;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginConsumer implements EventListener<Object> {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final DorravexNativePlugin plugin;
    public final FirebaseUser call;

    public PluginConsumer(final DorravexNativePlugin plugin, final FirebaseUser call, final int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    /**
     * Both handlers receive value as a QuerySnapshot, so any other type throws ClassCastException.
     * Only kind 0 picks the ride listener.
     */
    @Override
    public void onEvent(Object value, FirebaseFirestoreException responder) {
        switch (kind) {
            case 0:
                DorravexNativePlugin.onRideMessagesSnapshot(plugin, call, (QuerySnapshot) value, responder);
                break;

            default:
                DorravexNativePlugin.onSupportMessagesSnapshot(plugin, call, (QuerySnapshot) value, responder);
        }
    }
}
