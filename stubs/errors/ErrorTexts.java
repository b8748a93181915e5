// Stand-in for Play services' connection error texts (message and button label for a status).
package errors;

import android.content.Context;

public final class ErrorTexts {
    private ErrorTexts() {
    }

    public static String getMessage(Context context, int status) {
        // Fixed text, unlike Play services' per-status ones.
        return "Google Play services is not available (status " + status + ").";
    }

    public static String getButtonLabel(Context context, int status) {
        return "Get Google Play services";
    }
}
