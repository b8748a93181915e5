// Stand-in for Cloud Firestore's server-timestamp FieldValue sentinel (minified r5.l_2, used only by the library
// fragments).
package r5;

public final class l_2 extends m_2 {
    @Override
    public String a() {
        return "FieldValue.serverTimestamp";
    }
}
