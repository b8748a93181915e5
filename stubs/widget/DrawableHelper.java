// Stand-in for AppCompat's DrawableUtils as ImageStateHolder calls it (drawable fix-up, tint mode from the attribute value).
package widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableHelper {
    private DrawableHelper() {
    }

    /** Nothing to fix up on the platform versions this app runs on. */
    public static void prepare(Drawable drawable) {
    }

    /** The PorterDuff mode of an android:tintMode value, or the default. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }
}
