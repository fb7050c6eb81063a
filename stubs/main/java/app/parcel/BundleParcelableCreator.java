// Stand-in for the safe-parcel creator of the push message (kind 1): reads what BundleParcelable.writeToParcel wrote.
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.net.BundleParcelable;
import app.ui.BookApi;

public final class BundleParcelableCreator implements Parcelable.Creator<BundleParcelable> {
    public final int kind;

    public BundleParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public BundleParcelable createFromParcel(Parcel parcel) {
        int end = BookApi.readObjectHeader(parcel);
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The bundle is field 2; other fields are skipped.
            if ((char) header == 2) bundle = BookApi.readBundle(parcel, header);
            else BookApi.skipField(parcel, header);
        }
        BookApi.checkOverread(parcel, end);
        return new BundleParcelable(bundle);
    }

    @Override
    public BundleParcelable[] newArray(int size) {
        return new BundleParcelable[size];
    }
}
