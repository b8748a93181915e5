// Stand-in for a minified Dagger Provider (v6.b_2): get() supplies a value.
package v6;

public interface b_2<T> {
    T get();
}
