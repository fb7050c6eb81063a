package app.net;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelable extends z.a_2 {
    public static final Parcelable.Creator<BundleParcelable> CREATOR = new f.a_2(1);
    public final Bundle bundle;
    public a.b_2 callback;
    public androidx.collection.SimpleArrayMap<String, String> data;

    public BundleParcelable(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The value from i is passed to j once the fields are written, closing the block. The
        // bundle goes in field 2.
        int header = p0.b_2.i(parcel, 20293);
        p0.b_2.e(parcel, 2, this.bundle);
        p0.b_2.j(parcel, header);
    }
}
