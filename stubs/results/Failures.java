// Stand-in for an unidentified failure-capture helper (invented name) that LocationTracker.stop calls inside a catch.
package results;

public final class Failures {
    private Failures() {}

    // The caller discards the result; the failure is only swallowed so stop() can still report.
    public static Object capture(Throwable failure) {
        return failure;
    }
}
