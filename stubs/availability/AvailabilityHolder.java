// Stand-in for the GoogleApiAvailability instance holder that com.getcapacitor.w_2 reads.
package availability;

public final class AvailabilityHolder {
    public static final AvailabilityChecker checker = new AvailabilityChecker();

    private AvailabilityHolder() {
    }
}
