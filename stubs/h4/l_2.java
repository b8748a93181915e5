// Stand-in for a minified firebase-common value holder (h4.l_2, probably FirebaseOptions): field h is the value a Provider reads.
package h4;

public class l_2 {
    public Object h;
}
