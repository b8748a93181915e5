package app.passenger.support;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class VoidResultFunction implements Function1<Object, Object> {

    // Selects the plugin handler this instance forwards to.
    public final int kind;

    public final Function0 continuation;

    public VoidResultFunction(final Function0 continuation, final int kind) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public Object invoke(Object value) {
        // Kind 0 follows the HttpsCallableResult of the callable, every other kind the Void of the
        // Auth send; the value itself is not used.
        switch (kind) {
            case 0:
                return continuation.invoke();

            default:
                return continuation.invoke();
        }
    }
}
