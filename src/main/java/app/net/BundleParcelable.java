package app.net;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import app.parcel.AbstractSafeParcelable;
import app.parcel.BundleParcelableCreator;
import app.parcel.SafeParcelWriter;

public final class BundleParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BundleParcelable> CREATOR = new BundleParcelableCreator(1);
    public final Bundle bundle;
    public MessageNotification notification;
    public SimpleArrayMap<String, String> data;

    public BundleParcelable(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value from beginVariableData is passed to finishVariableData once the fields are
        // written, closing the block. The bundle goes in field 2.
        int header = SafeParcelWriter.beginVariableData(parcel, 20293);
        SafeParcelWriter.writeBundle(parcel, 2, this.bundle);
        SafeParcelWriter.finishVariableData(parcel, header);
    }
}
