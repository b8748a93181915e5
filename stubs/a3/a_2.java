// Stand-in for an unidentified minified source type (a3.a_2) a TaggedHandler constructor takes.
package a3;

public class a_2 {
}
