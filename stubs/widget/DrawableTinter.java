// Stand-in for AppCompat's tint helper as ImageStateHolder calls it: applies the tint info to the drawable.
package widget;

import android.graphics.drawable.Drawable;

public final class DrawableTinter {
    private DrawableTinter() {
    }

    public static void tintDrawable(Drawable drawable, TintInfo tint, int[] state) {
        // Sets the tint list and mode directly, whereas AppCompat mutates the drawable and applies
        // a PorterDuff color filter instead.
        drawable.setTintList(tint.tintList);
        if (tint.tintMode != null) {
            drawable.setTintMode(tint.tintMode);
        }
        drawable.setState(state);
    }
}
