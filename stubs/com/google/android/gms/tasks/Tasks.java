// Stand-in for Play services' Tasks helpers (not served by the registries here).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    public static <T> Task<T> forException(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    public static <T> Task<T> call(Executor executor, Callable<T> callable) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(callable.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Fails the returned task with a TimeoutException when the task has not completed in time. */
    public static <T> Task<T> withTimeout(Task<T> task, long timeout, TimeUnit unit) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable expire = () -> source.trySetException(new TimeoutException("Timed out waiting for Task"));
        handler.postDelayed(expire, unit.toMillis(timeout));
        task.addOnCompleteListener(Runnable::run, done -> {
            handler.removeCallbacks(expire);
            if (done.isSuccessful()) source.trySetResult(done.getResult());
            else source.trySetException(done.getException());
        });
        return source.getTask();
    }

    /** Blocks a background thread until the task completes; not for the main thread. */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        // A failed task becomes an ExecutionException; Play services also throws
        // CancellationException for a canceled task, which this stub has no branch for.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
        task.await(Long.MAX_VALUE / 2);
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
