// Stand-in for Cloud Firestore's delete FieldValue sentinel (minified r5.k_2, used only by the library fragments).
package r5;

public final class k_2 extends m_2 {
    @Override
    public String a() {
        return "FieldValue.delete";
    }
}
