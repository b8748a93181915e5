// Stand-in for the failure state that DispatchLambda variant 2 stores.
package store;

public final class FailureResult {
    public final Throwable error;

    public FailureResult(Throwable error) {
        this.error = error;
    }
}
