// Stand-in for AppCompat's TintTypedArray as ImageStateHolder uses it: styled attributes of a view.
package styles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class StyledAttributes {
    public final TypedArray typedArray;

    private StyledAttributes(TypedArray typedArray) {
        this.typedArray = typedArray;
    }

    public static StyledAttributes obtain(Context context, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        return new StyledAttributes(context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0));
    }

    public ColorStateList getColorStateList(int index) {
        // Reads the TypedArray directly, skipping the AppCompat resource loading that
        // TintTypedArray uses.
        return typedArray.getColorStateList(index);
    }

    public void recycle() {
        typedArray.recycle();
    }
}
