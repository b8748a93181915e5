// Stand-in for Play services Tasks' SuccessContinuation (not served by the registries here).
package com.google.android.gms.tasks;

public interface SuccessContinuation<TResult, TContinuationResult> {
    Task<TContinuationResult> then(TResult result) throws Exception;
}
