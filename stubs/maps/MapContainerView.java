// Stand-in for Maps' MapView (maps.MapContainerView): a FrameLayout.
package maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapContainerView extends FrameLayout {
    public MapContainerView(Context context) {
        super(context);
    }
}
