// Stand-in for a minified Play services callback binder (g3.c_2) that completes a task source.
package g3;

import android.os.Binder;

import com.google.android.gms.tasks.TaskCompletionSource;

public class c_2 extends Binder {
    public final int kind;
    public final TaskCompletionSource<?> source;

    public c_2(int kind, TaskCompletionSource<?> source) {
        this.kind = kind;
        this.source = source;
    }
}
