// Stand-in for App Check's default FirebaseAppCheck (written l4.f_2 by the app): a = app, l = provider,
// f.f = auto-refresh flag, j = init task, h = executor for the token continuation (l4.d_2).
package l4;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.concurrent.Executor;

public class f_2 {
    public static final class AutoRefresh {
        public volatile boolean f;
    }

    public final FirebaseApp a;
    public final AutoRefresh f = new AutoRefresh();
    public final Executor h = Runnable::run;
    public final Task<Void> j = Tasks.forResult(null);
    public volatile k4.a_2 l;

    public f_2(FirebaseApp app) {
        a = app;
    }
}
