// Stand-in for Firestore's minified proto Value (c7.w1_2), as the library fragments name it.
package c7;

public class w1_2 {
}
