// Stand-in for Firebase Auth's FirebaseAuth (not served by the registries here): a sign-in service kept on the device.
// Accounts and the signed-in user live in the app's SharedPreferences, so a restart keeps the user signed in.
// Settings (system properties): dorravex.auth.testPhoneNumbers=+51987654321:123456,... (the numbers that get a code,
// and their codes); dorravex.auth.autoRetrievedPhoneNumbers=+51987654321,... (of those, the numbers whose code the
// device retrieves by itself: the verification completes after the code is sent); dorravex.auth.offline=true (every
// request fails with FirebaseNetworkException).
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Application app;
    private final SharedPreferences prefs;
    private final JSONArray accounts;
    private final Map<String, String[]> phoneSessions = new HashMap<>();
    private final List<String> sentEmails = new ArrayList<>();
    private FirebaseUser currentUser;
    private String languageCode;

    private FirebaseAuth(Application app) {
        this.app = app;
        prefs = app.getSharedPreferences("firebase_auth_standin", Context.MODE_PRIVATE);
        JSONArray stored;
        try {
            stored = new JSONArray(prefs.getString("accounts", "[]"));
        } catch (JSONException e) {
            stored = new JSONArray();
        }
        accounts = stored;
        JSONObject current = find("uid", prefs.getString("current", null));
        if (current != null) currentUser = new FirebaseUser(this, copy(current));
    }

    /**
     * The instance is kept per current Application rather than per default FirebaseApp as in
     * Firebase Auth, so a new Application gets a fresh instance reloaded from its preferences.
     */
    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Only the stored user is cleared; there are no AuthStateListeners or IdTokenListeners to
     * notify, unlike Firebase Auth.
     */
    public synchronized void signOut() {
        currentUser = null;
        prefs.edit().remove("current").apply();
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (offline() != null) return Tasks.forException(offline());
        // No email-format or password-strength check is made; Firebase Auth fails short passwords
        // with FirebaseAuthWeakPasswordException and malformed emails with
        // FirebaseAuthInvalidCredentialsException.
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        if (find("email", normalized) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account.", normalized));
        }
        JSONObject account = newAccount();
        put(account, "email", normalized);
        put(account, "password", password);
        put(account, "emailVerified", false);
        return signIn(account);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (offline() != null) return Tasks.forException(offline());
        JSONObject account = find("email", email.trim().toLowerCase(Locale.ROOT));
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!password.equals(account.optString("password", null))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signIn(account);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (offline() != null) return Tasks.forException(offline());
        try {
            String[] proof = prove(credential);
            JSONObject account = find(proof[0], proof[1]);
            if (account == null && proof[2] != null && find("email", proof[2]) != null) {
                throw new FirebaseAuthUserCollisionException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                        "An account already exists with the same email address but different sign-in credentials.", proof[2]);
            }
            if (account == null) {
                account = newAccount();
                put(account, proof[0], proof[1]);
                if (proof[2] != null) {
                    put(account, "email", proof[2]);
                    put(account, "emailVerified", true);
                }
            }
            return signIn(account);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        if (offline() == null && find("email", normalized) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        return record("passwordReset", normalized);
    }

    /** Host side (tests, the start): the emails asked for so far, as "kind:language:address" (language empty until setLanguageCode). */
    public synchronized List<String> getSentEmails() {
        return new ArrayList<>(sentEmails);
    }

    /** Host side (tests, the start): the user opened the verification link sent to this address. */
    public synchronized void markEmailVerified(String email) {
        JSONObject account = find("email", email.trim().toLowerCase(Locale.ROOT));
        if (account == null) return;
        put(account, "emailVerified", true);
        save();
    }

    synchronized Task<Void> record(String kind, String email) {
        if (offline() != null) return Tasks.forException(offline());
        sentEmails.add(kind + ":" + (languageCode == null ? "" : languageCode) + ":" + email);
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reload(FirebaseUser user) {
        if (offline() != null) return Tasks.forException(offline());
        JSONObject account = find("uid", user.getUid());
        if (account == null) return Tasks.forException(userNotFound());
        user.account = copy(account);
        return Tasks.forResult(null);
    }

    synchronized Task<GetTokenResult> getIdToken(FirebaseUser user, boolean forceRefresh) {
        // A cached token is reused even after its exp passes; Firebase refreshes an expired token
        // when forceRefresh is false.
        if (user.idToken == null || forceRefresh) {
            if (offline() != null) return Tasks.forException(offline());
            long now = System.currentTimeMillis() / 1000L;
            JSONObject claims = new JSONObject();
            put(claims, "iss", "dorravex-auth-standin");
            put(claims, "sub", user.getUid());
            put(claims, "user_id", user.getUid());
            put(claims, "email", user.getEmail());
            put(claims, "email_verified", user.isEmailVerified());
            put(claims, "phone_number", user.getPhoneNumber());
            put(claims, "iat", now);
            put(claims, "exp", now + 3600);
            // The token is unsigned (alg none, empty signature), whereas Firebase issues
            // RS256-signed ID tokens, so a verifier that checks signatures rejects this one.
            user.idToken = base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".";
        }
        return Tasks.forResult(new GetTokenResult(user.idToken));
    }

    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (offline() != null) return Tasks.forException(offline());
        JSONObject account = find("uid", user.getUid());
        if (account == null) return Tasks.forException(userNotFound());
        try {
            String[] proof = prove(credential);
            if (account.has(proof[0])) {
                throw new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
            }
            if (find(proof[0], proof[1]) != null) {
                throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account.");
            }
            put(account, proof[0], proof[1]);
            save();
            user.account = copy(account);
            return Tasks.forResult(new AuthResult(user));
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        // No recent-login check is made; Firebase Auth can fail this with
        // FirebaseAuthRecentLoginRequiredException.
        if (offline() != null) return Tasks.forException(offline());
        for (int i = 0; i < accounts.length(); i++) {
            if (user.getUid().equals(accounts.optJSONObject(i).optString("uid"))) {
                accounts.remove(i);
                break;
            }
        }
        save();
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) signOut();
        return Tasks.forResult(null);
    }

    /** Sends a code to a test number (see the setting above); any other number cannot be reached. */
    synchronized void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        FirebaseException failure = offline();
        String code = null;
        for (String entry : System.getProperty("dorravex.auth.testPhoneNumbers", "").split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length == 2 && parts[0].equals(options.phoneNumber)) code = parts[1];
        }
        if (failure == null && code == null) {
            failure = new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                    "We could not send an SMS to the phone number " + options.phoneNumber + ".");
        }
        if (failure != null) {
            FirebaseException error = failure;
            main.post(() -> options.callbacks.onVerificationFailed(error));
            return;
        }
        String verificationId = randomId(40);
        phoneSessions.put(verificationId, new String[] {options.phoneNumber, code});
        PhoneAuthProvider.ForceResendingToken token = new PhoneAuthProvider.ForceResendingToken();
        main.post(() -> options.callbacks.onCodeSent(verificationId, token));
        for (String number : System.getProperty("dorravex.auth.autoRetrievedPhoneNumbers", "").split(",")) {
            if (number.trim().equals(options.phoneNumber)) {
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
                main.post(() -> options.callbacks.onVerificationCompleted(credential));
            }
        }
    }

    /** Checks a credential and returns {account field, value, email or null}. */
    private String[] prove(AuthCredential credential) throws FirebaseAuthException {
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phone = (PhoneAuthCredential) credential;
            String[] session = phoneSessions.get(phone.verificationId);
            if (session == null) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid.");
            }
            if (!session[1].equals(phone.smsCode)) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid.");
            }
            return new String[] {"phone", session[0], null};
        }
        try {
            // The payload is read without checking signature, audience or expiry, which Firebase
            // Auth's backend verifies for a Google ID token.
            String[] parts = credential.idToken.split("\\.");
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String email = payload.getString("email").trim().toLowerCase(Locale.ROOT);
            return new String[] {"googleSub", payload.getString("sub"), email};
        } catch (RuntimeException | JSONException e) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired.");
        }
    }

    private Task<AuthResult> signIn(JSONObject account) {
        save();
        prefs.edit().putString("current", account.optString("uid")).apply();
        currentUser = new FirebaseUser(this, copy(account));
        return Tasks.forResult(new AuthResult(currentUser));
    }

    private JSONObject newAccount() {
        JSONObject account = new JSONObject();
        put(account, "uid", randomId(28));
        accounts.put(account);
        return account;
    }

    private JSONObject find(String field, String value) {
        for (int i = 0; value != null && i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (value.equals(account.optString(field, null))) return account;
        }
        return null;
    }

    private void save() {
        prefs.edit().putString("accounts", accounts.toString()).apply();
    }

    private static FirebaseException offline() {
        if (!Boolean.getBoolean("dorravex.auth.offline")) return null;
        return new FirebaseNetworkException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.");
    }

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static JSONObject copy(JSONObject account) {
        try {
            return new JSONObject(account.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) id.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return id.toString();
    }
}
