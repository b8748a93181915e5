// Stand-in for AppCompat's ImageView styleable (src, srcCompat, tint, tintMode); the platform src stands for srcCompat.
package res;

public final class Styleable {
    public static final int[] IMAGE_VIEW = {
            android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode
    };

    private Styleable() {
    }
}
