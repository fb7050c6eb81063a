// Stand-in for the safe-parcel writer: int headers (size << 16 | id, size 0xffff = real size in the next int) that BookApi's readers read back.
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;

public final class SafeParcelWriter {
    /** Writes a header for id with a size to be filled in by finishVariableData, and returns where the content starts. */
    public static int beginVariableData(Parcel parcel, int id) {
        parcel.writeInt(0xffff0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Fills in the size of the block that started at start. */
    public static void finishVariableData(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** A null bundle is written as a field of size 0, which reads back as null. */
    public static void writeBundle(Parcel parcel, int id, Bundle bundle) {
        if (bundle == null) {
            parcel.writeInt(id);
            return;
        }
        int start = beginVariableData(parcel, id);
        parcel.writeBundle(bundle);
        finishVariableData(parcel, start);
    }
}
