// Stand-in for Maps' MapView (maps.MapContainerView): a FrameLayout.
package maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapContainerView extends FrameLayout {
    /** The view's deferred lifecycle helper (the merged com.getcapacitor.w_2). */
    public final com.getcapacitor.w_2 b = new com.getcapacitor.w_2();

    public MapContainerView(Context context) {
        super(context);
    }
}
