/*
 * Converts SignInResponse to and from a Parcel in the same numbered-field form: field 1 an int,
 * field 2 a ConnectionResult and field 3 a ResolveAccountResponse. write puts the three fields, in
 * that order, between beginObjectHeader and finishObjectHeader. createSignInResponse reads the
 * fields in whatever order they come until the object end, skips unknown ids, and passes 0 or null
 * to the constructor for any field that is absent.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.signin.internal.SignInResponse;

public class SignInResponseCreator implements Parcelable.Creator {
    public SignInResponseCreator() {
    }

    public static void write(SignInResponse response, Parcel parcel, int flags) {
        // The position returned here is handed to finishObjectHeader after the last field, so
        // every field write must fall between these two calls.
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, response.a);
        ParcelWriter.writeParcelable(parcel, 2, response.a(), flags, false);
        ParcelWriter.writeParcelable(parcel, 3, response.b(), flags, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public SignInResponse createSignInResponse(Parcel parcel) {
        ConnectionResult connectionResult = null;
        int intValue = 0;
        int end = ParcelReader.validateObjectHeader(parcel);
        ResolveAccountResponse resolveAccountResponse = null;

        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    intValue = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    connectionResult = ParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    resolveAccountResponse = ParcelReader.createParcelable(parcel, header, ResolveAccountResponse.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Only an exact stop at the end is accepted; a final field that runs past it throws
        // ParseException.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        } else {
            return new SignInResponse(intValue, connectionResult, resolveAccountResponse);
        }
    }

    public SignInResponse[] newSignInResponseArray(int size) {
        return new SignInResponse[size];
    }

    @Override
    public Object[] newArray(int size) {
        // The Parcelable.Creator entry points forward to the typed methods.
        return this.newSignInResponseArray(size);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return this.createSignInResponse(parcel);
    }
}
