package app.passenger.support;

/**
 * Pairs an arbitrary value with an integer mode. Equality stays by reference.
 */
public final class TaggedValue {
    public final int mode;
    public final Object value;

    public TaggedValue(Object value, int mode) {
        this.mode = mode;
        this.value = value;
    }
}
