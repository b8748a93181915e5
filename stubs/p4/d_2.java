// Stand-in for App Check's attestation provider (written p4.d_2 by the app; an attestation service, not
// rebuilt): each token is made locally from the app id and a random part.
package p4;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class d_2 implements k4.a_2 {
    private final FirebaseApp app;

    public d_2(FirebaseApp app) {
        this.app = app;
    }

    @Override
    public Task<String> a() {
        return Tasks.forResult(app.appId + ":" + UUID.randomUUID());
    }
}
