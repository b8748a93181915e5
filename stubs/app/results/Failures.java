// Stand-in for the Result helper (throwOnFailure) MapCoroutine calls: a Throwable passed as the result is rethrown.
package app.results;

public final class Failures {
    private Failures() {
    }

    public static void throwOnFailure(Object result) {
        if (result instanceof RuntimeException) {
            throw (RuntimeException) result;
        }
        if (result instanceof Error) {
            throw (Error) result;
        }
        if (result instanceof Throwable) {
            // Checked throwables are wrapped here, while Kotlin's throwOnFailure throws the
            // exception held in a Result.Failure as it is.
            throw new RuntimeException((Throwable) result);
        }
    }
}
