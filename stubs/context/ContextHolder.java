// Stand-in for the holder of a Context that DispatchLambda's last variant reads.
package context;

import android.content.Context;

public class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
