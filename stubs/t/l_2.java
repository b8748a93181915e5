// Stand-in for AndroidX core's NotificationCompat.BigTextStyle (minified name as the files write it; c = big text).
package t;

public final class l_2 {
    public final int kind;
    public CharSequence c;

    public l_2(int kind) {
        this.kind = kind;
    }
}
