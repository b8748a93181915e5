// Stand-in for a minified datatransport type (t6.u0), a cast only for TaggedHandler.
package t6;

public class u0 {
}
