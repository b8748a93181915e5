package app.passenger.support;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import pe.dorravex.app.DorravexNativePlugin;

public final class PluginConsumer implements EventListener<QuerySnapshot> {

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
     * Both handlers receive value as the listened query's QuerySnapshot.
     * Only kind 0 picks the ride listener.
     */
    @Override
    public void onEvent(QuerySnapshot value, FirebaseFirestoreException responder) {
        switch (kind) {
            case 0:
                DorravexNativePlugin.onRideMessagesSnapshot(plugin, call, value, responder);
                break;

            default:
                DorravexNativePlugin.onSupportMessagesSnapshot(plugin, call, value, responder);
        }
    }
}
