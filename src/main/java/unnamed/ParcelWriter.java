package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes the field-id tagged layout that ParcelReader reads. Every field starts with a header int
 * holding the field id in its low 16 bits and the field's size in bytes in its high 16 bits; a
 * size of 0xFFFF or more is written as 0xFFFF followed by the size as a separate int. An object
 * starts with such a header for OBJECT_HEADER_ID whose size covers all of its fields.
 */
public class ParcelWriter {
    static final int OBJECT_HEADER_ID = 0x4F45;
    static final int LONG_SIZE = 0xFFFF;

    private ParcelWriter() {
    }

    private static void writeHeader(Parcel parcel, int id, int size) {
        if(size >= LONG_SIZE) {
            // Sizes from 0xFFFF up take the long form. For size 70000 the header is 0xFFFF << 16 |
            // id, followed by the int 70000.
            parcel.writeInt(LONG_SIZE << 16 | id);
            parcel.writeInt(size);
        } else {
            // The id must fit in the low 16 bits. A larger id would run into the size bits.
            parcel.writeInt(size << 16 | id);
        }
    }

    /** Writes a long-size header with a size still to come and returns where the data starts. */
    private static int beginVariableData(Parcel parcel, int id) {
        parcel.writeInt(LONG_SIZE << 16 | id);
        // A placeholder of 0 that finishVariableData overwrites. The long form is always used here
        // because the size is not known yet.
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Back-fills the size of the data written since start and leaves the position at its end. */
    private static void finishVariableData(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // start - 4 is the placeholder int written by beginVariableData.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Pass the returned start to finishObjectHeader once all fields are written.
     */
    public static int beginObjectHeader(Parcel parcel) {
        return beginVariableData(parcel, OBJECT_HEADER_ID);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finishVariableData(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    /** A null value is written as an empty field when writeNull is set, otherwise left out. */
    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if(value == null) {
            if(writeNull) {
                // ParcelReader.createParcelable reads this empty field back as null.
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int start = beginVariableData(parcel, id);
        value.writeToParcel(parcel, flags);
        finishVariableData(parcel, start);
    }
}
