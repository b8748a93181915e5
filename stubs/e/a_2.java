// Stand-in for a minified Firebase-components holder (e.a_2): field a holds its value.
package e;

public class a_2 {
    public Object a;
}
