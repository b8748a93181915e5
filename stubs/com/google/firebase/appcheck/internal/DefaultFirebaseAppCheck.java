// Stand-in for App Check's DefaultFirebaseAppCheck (fields as the app writes them): firebaseApp, appCheckProvider,
// tokenRefreshManager.isAutoRefreshEnabled, retrieveStoredTokenTask, liteExecutor for the token continuation.
package com.google.firebase.appcheck.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.AppCheckProvider;
import java.util.concurrent.Executor;

public class DefaultFirebaseAppCheck {
    public static final class TokenRefreshManager {
        public volatile boolean isAutoRefreshEnabled;
    }

    public final FirebaseApp firebaseApp;
    public final TokenRefreshManager tokenRefreshManager = new TokenRefreshManager();
    public final Executor liteExecutor = Runnable::run;
    public final Task<Void> retrieveStoredTokenTask = Tasks.forResult(null);
    public volatile AppCheckProvider appCheckProvider;

    public DefaultFirebaseAppCheck(FirebaseApp app) {
        firebaseApp = app;
    }
}
