// Stand-in for Firebase Messaging's RemoteMessage.Notification (written p6.j_2 by the app): a = title, b = body.
package p6;

public class j_2 {
    public final String a;
    public final String b;

    public j_2(p2.i_2 params) {
        a = params.a.getString("gcm.n.title");
        b = params.a.getString("gcm.n.body");
    }
}
