// Stand-in for AndroidX core's NotificationCompat: its Builder (public fields as the files write them) and
// BigTextStyle; the Builder builds a real android.app.Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    public static final int PRIORITY_LOW = -1;

    public static final class Builder {
        private final Context context;
        private final String channelId;
        /** Carries icon, when and flags until build. */
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public int mPriority;
        public String mGroupKey;
        public String mCategory;
        public int mColor;
        public int mVisibility;
        private BigTextStyle style;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        /** Caps text at 5120 characters, as NotificationCompat does. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text == null || text.length() <= 5120) return text;
            return text.subSequence(0, 5120);
        }

        public void setFlag(int flag, boolean on) {
            if (on) mNotification.flags |= flag;
            else mNotification.flags &= ~flag;
        }

        public void setStyle(BigTextStyle style) {
            this.style = style;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setWhen(mNotification.when)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setPriority(mPriority)
                    .setCategory(mCategory)
                    .setColor(mColor)
                    .setVisibility(mVisibility)
                    .setGroup(mGroupKey);
            // Only the big text reaches the platform style; the kind given to BigTextStyle is
            // never read.
            if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.mBigText));
            Notification notification = builder.build();
            notification.flags |= mNotification.flags;
            return notification;
        }
    }

    public static final class BigTextStyle {
        public final int kind;
        public CharSequence mBigText;

        public BigTextStyle(int kind) {
            this.kind = kind;
        }
    }
}
