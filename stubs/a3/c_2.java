// Stand-in for Maps MapView's deferred lifecycle step (a3.c_2): kind 0 create, 1 resume, on the given helper.
package a3;

import deferred.DeferredAction;

public final class c_2 extends DeferredAction {
    public final Object helper;

    public c_2(Object helper, int kind) {
        super(kind);
        this.helper = helper;
    }

    /** The map delegate's lifecycle step; no renderer runs on this host. */
    @Override
    public void apply() {
    }
}
