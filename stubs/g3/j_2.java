// Stand-in for a minified Play services parcel helper (g3.j_2): c writes a nullable Parcelable.
package g3;

import android.os.Parcel;
import android.os.Parcelable;

public final class j_2 {
    private j_2() {
    }

    public static void c(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
