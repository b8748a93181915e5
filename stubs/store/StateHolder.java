// Stand-in for the DataStore-style holder (state plus lazily opened resource) that DispatchLambda variant 2 closes.
package store;

import java.io.Closeable;

import kotlin.Lazy;

public class StateHolder {
    public final State state = new State();
    public final Lazy<? extends Closeable> resource;

    public StateHolder(Lazy<? extends Closeable> resource) {
        this.resource = resource;
    }

    public static final class State {
        public volatile Object value;

        public void update(Object next) {
            value = next;
        }
    }
}
