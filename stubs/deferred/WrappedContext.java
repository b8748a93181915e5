// Stand-in for Play services' ObjectWrapper around a Context.
package deferred;

import android.content.Context;

public final class WrappedContext {
    public final Context context;

    public WrappedContext(Context context) {
        this.context = context;
    }
}
