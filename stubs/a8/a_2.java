// Stand-in for a minified Dagger/Firebase-components Provider (a8.a_2): get() supplies a value.
package a8;

public interface a_2<T> {
    T get();
}
