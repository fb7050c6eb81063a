// Stand-in for the safe-parcel reader's parse exception (unchecked), noting where in the parcel it failed.
package j0;

import android.os.Parcel;

public final class b_2 extends RuntimeException {
    public b_2(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
