// Stand-in for App Check's token continuation: asks the installed provider for a token.
package com.google.firebase.appcheck.internal;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public class TokenContinuation implements Continuation<Void, Task<String>> {
    private final DefaultFirebaseAppCheck appCheck;

    public TokenContinuation(DefaultFirebaseAppCheck appCheck) {
        this.appCheck = appCheck;
    }

    @Override
    public Task<String> then(Task<Void> task) {
        if (appCheck.appCheckProvider == null) throw new IllegalStateException("No App Check provider installed");
        return appCheck.appCheckProvider.getToken();
    }
}
