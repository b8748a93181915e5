// Stand-in for Firestore's minified pipeline Expr (y5.e_2), a type check only for TaggedHandler.
package y5;

public class e_2 {
}
