// Stand-in for the safe-parcel Parcelable base class.
package z;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
