package app.passenger.support;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Forwards snapshot results to one of two listener handlers. The payload type depends on the mode:
 * mode 0 needs a FirebaseUser and any other mode a String. The tag is passed through
 * unchanged.
 */
public final class PluginResultCallback implements EventListener<DocumentSnapshot> {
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
    public final void onEvent(DocumentSnapshot value, FirebaseFirestoreException responseAction) {
        // Both modes receive the listened document's DocumentSnapshot.
        switch (this.mode) {
            case 0:
                DorravexNativePlugin.onActiveRideSnapshot(this.tag, this.plugin,
                        (FirebaseUser) this.payload, value, responseAction);
                return;
            default:
                DorravexNativePlugin.onLiveLocationSnapshot(this.tag, this.plugin,
                        (String) this.payload, value, responseAction);
                return;
        }
    }
}
