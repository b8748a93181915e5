// Stand-in for Cloud Firestore's FieldValue (minified r5.m_2, used only by the library fragments): a sentinel
// written in place of a field value; a() names the method that made it.
package r5;

public abstract class m_2 {
    public abstract String a();
}
