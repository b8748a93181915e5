// Stand-in for a minified Dagger/Firebase-components Provider (v6.c_2): get() supplies a value.
package v6;

public interface c_2<T> {
    T get();
}
