// Stand-in for AppCompat's resource lookup (getDrawable) that ImageStateHolder calls.
package support;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class Failures {
    private Failures() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
