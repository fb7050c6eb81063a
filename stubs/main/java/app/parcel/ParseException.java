// Stand-in for the safe-parcel reader's parse exception (unchecked), noting where in the parcel it failed.
package app.parcel;

import android.os.Parcel;

public final class ParseException extends RuntimeException {
    public ParseException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
