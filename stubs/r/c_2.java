// Stand-in for AndroidX's CoordinatorLayout.LayoutParams (minified name as the files write it).
package r;

import android.view.ViewGroup;

public class c_2 extends ViewGroup.MarginLayoutParams {
    public c_2(int width, int height) {
        super(width, height);
    }
}
