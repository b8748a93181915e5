// Stand-in for AndroidX core's NotificationCompat.Builder (minified name and fields as the files write them).
package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class n_2 {
    private final Context context;
    private final String channelId;
    /** Carries icon, when and flags until build. */
    public final Notification u = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int j;
    public String m;
    public String o;
    public int q;
    public int r;
    private l_2 style;

    public n_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        u.when = System.currentTimeMillis();
    }

    /** Caps text at 5120 characters, as NotificationCompat does. */
    public static CharSequence b(CharSequence text) {
        if (text == null || text.length() <= 5120) return text;
        return text.subSequence(0, 5120);
    }

    public void c(int flag, boolean on) {
        if (on) u.flags |= flag;
        else u.flags &= ~flag;
    }

    public void e(l_2 style) {
        this.style = style;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setWhen(u.when)
                .setSmallIcon(u.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setPriority(j)
                .setCategory(o)
                .setColor(q)
                .setVisibility(r)
                .setGroup(m);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.c));
        Notification notification = builder.build();
        notification.flags |= u.flags;
        return notification;
    }
}
