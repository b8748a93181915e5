// Stand-in for the interruptible-call state MapCoroutine kind 8 uses: interrupts the running thread when its job is cancelled.
package app.coroutinejobs;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.DisposableHandle;

public final class ThreadState implements Function1<Throwable, Unit> {
    public static final AtomicIntegerFieldUpdater<ThreadState> STATE =
            AtomicIntegerFieldUpdater.newUpdater(ThreadState.class, "state");

    /** 0 while the call runs, 2 once the thread was interrupted for cancellation. */
    public volatile int state;
    public DisposableHandle cancelHandle;
    private final Thread thread = Thread.currentThread();

    @Override
    public Unit invoke(Throwable cause) {
        if (STATE.compareAndSet(this, 0, 2)) {
            thread.interrupt();
        }
        return Unit.INSTANCE;
    }

    public void clearInterrupt() {
        if (cancelHandle != null) {
            cancelHandle.dispose();
        }
        // Clears the thread's interrupt flag every time, whereas kotlinx's ThreadState first marks
        // the call finished and clears the flag only after a cancellation interrupt.
        Thread.interrupted();
    }

    public static void invalidState(int state) {
        throw new IllegalStateException("Illegal state " + state);
    }
}
