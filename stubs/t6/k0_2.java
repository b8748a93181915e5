// Stand-in for a minified datatransport wrapper (t6.k0_2) around a t6.u0.
package t6;

public class k0_2 {
    public final u0 value;

    public k0_2(u0 value) {
        this.value = value;
    }
}
