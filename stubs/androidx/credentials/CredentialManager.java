// Stand-in for AndroidX Credential Manager (sign-in service: plain stand-in). It answers a Google ID option with
// a Google ID-token credential for the account named by the system property dorravex.credentials.googleAccount
// (unset or empty: NoCredentialException); clearing state always succeeds. The ID token is an unsigned JWT-like
// "header.payload.sig": base64url (no padding) of {"alg":"none","typ":"JWT"}, of the JSON payload
// {"email":..., "sub":..., "name":...} (sub = digits derived from the email, name = its local part), and "unsigned".
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import app.credential.TypedRequest;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

public final class CredentialManager {
    public static final String ACCOUNT_PROPERTY = "dorravex.credentials.googleAccount";
    private static final String GOOGLE_ID_PREFIX = "com.google.android.libraries.identity.googleid.";

    private CredentialManager() {
    }

    /**
     * The context is ignored, so every manager answers the same way.
     */
    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
        String email = System.getProperty(ACCOUNT_PROPERTY, "").trim();
        boolean asksGoogleId = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            asksGoogleId |= option instanceof GetGoogleIdOption;
        }
        if (!asksGoogleId || email.isEmpty()) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
            return;
        }
        String sub;
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String payload;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            // The sub is the first 21 decimal digits of the SHA-256 hash of the lowercased email,
            // so an address differing only in letter case gets the same sub.
            sub = new BigInteger(1, hash).toString().substring(0, 21);
            payload = new JSONObject().put("email", email).put("sub", sub).put("name", name).toString();
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
        String idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + '.' + base64Url(payload) + ".unsigned";
        Bundle data = new Bundle();
        data.putString(GOOGLE_ID_PREFIX + "BUNDLE_KEY_ID_TOKEN", idToken);
        data.putString(GOOGLE_ID_PREFIX + "BUNDLE_KEY_ID", email);
        data.putString(GOOGLE_ID_PREFIX + "BUNDLE_KEY_DISPLAY_NAME", name);
        GetCredentialResponse response =
                new GetCredentialResponse(new TypedRequest(GOOGLE_ID_PREFIX + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data));
        executor.execute(() -> callback.onResult(response));
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) return;
        executor.execute(() -> callback.onResult(null));
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
