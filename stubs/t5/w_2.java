// Stand-in for Firestore's minified Query (t5.w_2), a type only for TaggedHandler.
package t5;

public class w_2 {
}
