// Stand-in for a minified Play services client (g3.f_2): j() gives its connected service.
package g3;

public abstract class f_2 {
    public abstract Object j();
}
