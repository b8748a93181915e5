// Stand-in for a minified Dagger/Firebase-components Provider (e6.b_2): get() supplies a value.
package e6;

public interface b_2 {
    Object get();
}
