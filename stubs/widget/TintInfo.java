// Stand-in for AppCompat's TintInfo: a tint list and mode.
package widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintInfo {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
}
