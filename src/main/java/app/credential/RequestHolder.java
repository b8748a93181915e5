/*
 * Carries one request object, set at construction, in a final public field.
 */
package app.credential;

import com.google.android.gms.internal.firebase_auth_api.s_2;

public final class RequestHolder {
    public final s_2 request;

    public RequestHolder(s_2 request) {
        this.request = request;
    }
}
