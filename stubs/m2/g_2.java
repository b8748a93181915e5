// Stand-in for a minified Play services request (m2.g_2), a Parcelable that TaggedHandler sends.
package m2;

import android.os.Parcel;
import android.os.Parcelable;

public class g_2 implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
