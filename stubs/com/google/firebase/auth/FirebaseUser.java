// Stand-in for Firebase Auth's FirebaseUser: the signed-in account as last loaded from the device's account store.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import org.json.JSONObject;

public class FirebaseUser {
    private final FirebaseAuth auth;
    JSONObject account;
    String idToken;

    FirebaseUser(FirebaseAuth auth, JSONObject account) {
        this.auth = auth;
        this.account = account;
    }

    public String getUid() {
        return account.optString("uid");
    }

    public String getEmail() {
        return account.has("email") ? account.optString("email") : null;
    }

    public boolean isEmailVerified() {
        return account.optBoolean("emailVerified");
    }

    public String getPhoneNumber() {
        return account.has("phone") ? account.optString("phone") : null;
    }

    public Task<Void> reload() {
        return auth.reload(this);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.getIdToken(this, forceRefresh);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }

    /**
     * Nothing is sent; the request is only recorded for getSentEmails, and a user with no email
     * records a null address.
     */
    public Task<Void> sendEmailVerification() {
        return auth.record("verifyEmail", getEmail());
    }

    public Task<Void> delete() {
        return auth.delete(this);
    }
}
