// Stand-in for Play services' click listener that starts a resolution intent.
package deferred;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class StartIntentListener implements View.OnClickListener {
    private final Context context;
    private final Intent intent;

    public StartIntentListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View view) {
        context.startActivity(intent);
    }
}
