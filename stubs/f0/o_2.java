// Stand-in for AndroidX's OnApplyWindowInsetsListener (minified name as the files write it).
package f0;

import android.view.View;

public interface o_2 {
    i1_2 d(View view, i1_2 insets);
}
