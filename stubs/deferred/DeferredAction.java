// Stand-in for Play services' DeferredLifecycleHelper action: a kind and the step it applies.
package deferred;

public abstract class DeferredAction {
    public final int kind;

    protected DeferredAction(int kind) {
        this.kind = kind;
    }

    public abstract void apply();
}
