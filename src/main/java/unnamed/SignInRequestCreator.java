/*
 * Converts SignInRequest to and from a Parcel as a header-bracketed object of numbered fields,
 * where field 1 holds an int and field 2 a ResolveAccountRequest. write emits both fields between
 * beginObjectHeader and finishObjectHeader. createSignInRequest reads fields in any order until
 * the object end: an absent field keeps 0 or null, an unknown id is skipped, and a repeated id
 * keeps its last value.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.signin.internal.SignInRequest;

public class SignInRequestCreator implements Parcelable.Creator {
    public SignInRequestCreator() {
    }

    public static void write(SignInRequest request, Parcel parcel, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, request.a);
        ParcelWriter.writeParcelable(parcel, 2, request.a(), flags, false);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public SignInRequest createSignInRequest(Parcel parcel) {
        int intValue = 0;
        // The returned end position bounds the loop below.
        int end = ParcelReader.validateObjectHeader(parcel);
        ResolveAccountRequest resolveAccountRequest = null;

        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1:
                    intValue = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resolveAccountRequest = ParcelReader.createParcelable(parcel, header, ResolveAccountRequest.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        // The last field must stop exactly at the end; reading past it throws ParseException
        // instead of returning a request.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParseException("Overread allowed size end=" + end, parcel);
        } else {
            return new SignInRequest(intValue, resolveAccountRequest);
        }
    }

    public SignInRequest[] newSignInRequestArray(int size) {
        return new SignInRequest[size];
    }

    @Override
    public Object[] newArray(int size) {
        // The Parcelable.Creator overrides only delegate to the typed methods.
        return this.newSignInRequestArray(size);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return this.createSignInRequest(parcel);
    }
}
