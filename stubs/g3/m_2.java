// Stand-in for a minified Play services client (g3.m_2): j() gives its connected service.
package g3;

public abstract class m_2 {
    public abstract Object j();
}
