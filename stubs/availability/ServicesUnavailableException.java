// Stand-in for Play services' GooglePlayServicesNotAvailableException.
package availability;

public class ServicesUnavailableException extends Exception {
    public ServicesUnavailableException(String message) {
        super(message);
    }
}
