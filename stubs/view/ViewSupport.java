// Stand-in for AndroidX's ViewCompat.saveAttributeDataForStyleable as ImageStateHolder calls it.
package view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public final class ViewSupport {
    private ViewSupport() {
    }

    public static void saveAttributeData(View view, Context context, int[] styleable, AttributeSet attrs,
            TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // Calls the API 29 method on every platform version, whereas ViewCompat skips it below API
        // 29.
        view.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }
}
