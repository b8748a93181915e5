package app.passenger.support;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pe.dorravex.app.PassengerTripLocationService;

/**
 * Writes the function argument into the service's authToken for any mode. A non-String argument
 * makes the cast throw ClassCastException.
 */
public final class ServiceFieldSetter implements Function1<Object, Object> {
    public final int mode;
    public final PassengerTripLocationService service;

    public ServiceFieldSetter(PassengerTripLocationService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                this.service.setAuthToken((String) value);
                break;
            default:
                this.service.setAuthToken((String) value);
                break;
        }
        // Returns Unit.INSTANCE because callers expect a result even though there is no value.
        return Unit.INSTANCE;
    }
}
