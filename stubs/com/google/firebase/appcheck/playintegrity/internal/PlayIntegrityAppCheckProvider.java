// Stand-in for App Check's Play Integrity provider (an attestation service, not rebuilt): each token is made locally from the app id and a random part.
package com.google.firebase.appcheck.playintegrity.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.AppCheckProvider;
import java.util.UUID;

public class PlayIntegrityAppCheckProvider implements AppCheckProvider {
    private final FirebaseApp app;

    public PlayIntegrityAppCheckProvider(FirebaseApp app) {
        this.app = app;
    }

    @Override
    public Task<String> getToken() {
        return Tasks.forResult(app.appId + ":" + UUID.randomUUID());
    }
}
