// Stand-in for an unidentified minified type (t2.a_2) a TaggedHandler constructor takes.
package t2;

public class a_2 {
}
