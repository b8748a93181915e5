// Stand-in for App Check's token continuation (written l4.d_2 by the app): asks the installed provider for a token.
package l4;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public class d_2 implements Continuation<Void, Task<String>> {
    private final f_2 appCheck;

    public d_2(f_2 appCheck) {
        this.appCheck = appCheck;
    }

    @Override
    public Task<String> then(Task<Void> task) {
        if (appCheck.l == null) throw new IllegalStateException("No App Check provider installed");
        return appCheck.l.a();
    }
}
