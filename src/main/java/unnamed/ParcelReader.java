package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the field-id tagged layout written by ParcelWriter. Each field is read by its size from
 * the header, so a field is left exactly at its end and one that is not known can be skipped.
 */
public class ParcelReader {
    private ParcelReader() {
    }

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    /**
     * The field's size in bytes; a long size is read from the int after the header. A size that
     * runs past the end of the parcel is refused.
     */
    private static int readSize(Parcel parcel, int header) {
        // The unsigned shift keeps a short size in 0..0xFFFF. 0xFFFF itself means the real size
        // follows as an int.
        int size = header >>> 16;
        if(size == ParcelWriter.LONG_SIZE) {
            size = parcel.readInt();
        }
        // The size may not run past the parcel's last byte. A long size read as a negative int is
        // also refused.
        if(size < 0 || size > parcel.dataSize() - parcel.dataPosition()) {
            throw new ParseException("Size read is invalid size=" + size, parcel);
        }
        return size;
    }

    /** Reads the object header and returns the position where the object's fields end. */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        if(getFieldId(header) != ParcelWriter.OBJECT_HEADER_ID) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int size = readSize(parcel, header);
        // If the fields start at position 8 and the size is 20, they end at 28.
        return parcel.dataPosition() + size;
    }

    public static int readInt(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // An int field must be exactly 4 bytes.
        if(size != 4) {
            throw new ParseException("Expected size 4 got " + size + " (0x" + Integer.toHexString(size) + ")", parcel);
        }
        return parcel.readInt();
    }

    /** An empty field reads as null; otherwise the position is left at the field's end. */
    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // A size of 0 is what writeParcelable writes for a null value. The creator is never called
        // for it.
        if(size == 0) {
            return null;
        }
        T value = creator.createFromParcel(parcel);
        // Moves to the field's end however much the creator read. Any extra bytes in the field are
        // passed over.
        parcel.setDataPosition(start + size);
        return value;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // The skip stays inside the parcel because readSize has already checked the size.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }
}
