// Stand-in for Play services' LifecycleFragment step that brings a callback added late up to the holder's state:
// once the holder is created (state 1 or more), the callback gets onCreate with its saved bundle.
package tasks;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import ui.image.ImageStateHolder;

public final class CallbackRunnable implements Runnable {
    private final ImageStateHolder holder;
    private final LifecycleCallback callback;
    private final String tag;
    private final int kind;

    public CallbackRunnable(ImageStateHolder holder, LifecycleCallback callback, String tag, int kind) {
        this.holder = holder;
        this.callback = callback;
        this.tag = tag;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only onCreate here; Play services also replays onStart, onResume, onStop, onDestroy for
        // later states.
        if (holder.state >= 1) {
            Bundle saved = (Bundle) holder.extra;
            callback.onCreate(saved != null ? saved.getBundle(tag) : null);
        }
    }
}
