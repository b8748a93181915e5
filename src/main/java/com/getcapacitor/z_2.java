/*
 * Runs one of three deferred calls chosen by a, casting the five Object fields differently for
 * each. Case 1 blocks on a task and passes its result to a ResultProcessor. Case 0 forwards four
 * strings to engine.c.a. Any other value calls geocodePassengerOrigin on the plugin held in e.
 */
package com.getcapacitor;

import android.content.Context;
import android.location.Geocoder;

import binding.BoundInfo;
import processing.ResultProcessor;
import results.AwaitedResult;
import taskargs.TaskArguments;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

import pe.dorravex.app.DorravexNativePlugin;

/**
 * Runnable that performs one of several deferred calls; the kind is chosen by {@link #a}.
 */
public final class z_2 implements Runnable{
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    /**
     * selfType goes to a; the other arguments fill b through f in order, whatever their parameter
     * names say.
     */
    public z_2 (Object self, Object callback, Object options, Object executor, Object mainHandler, int selfType) {
        this.a = selfType;
        this.b = self;
        this.c = callback;
        this.d = options;
        this.e = executor;
        this.f = mainHandler;
    }

    @Override
    public final void run(){
        switch (a) {
            case 1: {
                final ResultProcessor processor = (ResultProcessor)b;
                final TaskCompletionSource task = (TaskCompletionSource)c;
                final BoundInfo boundInfo = (BoundInfo)e;
                // In case 1, b is the processor, c the task source, d the Context, e the BoundInfo
                // and f the TaskArguments.
                final Context webView =  (Context)d;
                final TaskArguments taskArguments = (TaskArguments)f;
                try {
                    // Blocks until the task completes.
                    processor.processResult(webView, (AwaitedResult)Tasks.await(task.getTask()), boundInfo, taskArguments);
                    return;
                } catch (InterruptedException | ExecutionException interrupt) {
                    // Interruption or task failure is rethrown unchecked, since run cannot throw
                    // checked exceptions.
                    throw new RuntimeException(interrupt);
                }
            }
            case 0: {
                final a0_2 engine = (a0_2)b;
                final String webviewInfo = (String)c;
                final String dataAsJson = (String)d;
                final String pluginId = (String)e;
                final String callbackId = (String)f;
                engine.c.a(webviewInfo, dataAsJson, pluginId, callbackId);
                return;
            }
            // Passes Geocoder b, PluginCall f, then Doubles c and d, in that order.
            default:
                ((DorravexNativePlugin) e).geocodePassengerOrigin(
                    (Geocoder)b,
                    (PluginCall) f,
                    (Double)c,
                    (Double) d
                );
        }
    }
}
