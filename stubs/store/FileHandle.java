// Stand-in for the file wrapper (a File with its Context) that DispatchLambda's last variant returns.
package store;

import android.content.Context;

import java.io.File;

public final class FileHandle {
    public final Context context;
    public final File file;

    public FileHandle(Context context, File file) {
        this.context = context;
        this.file = file;
    }
}
