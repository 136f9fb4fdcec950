// Stand-in for Google Play services' ResolveAccountResponse (com.google.android.gms.common.internal), which no registry
// serves: only one int, versionCode, written as a plain int.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ResolveAccountResponse implements Parcelable {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new Parcelable.Creator<ResolveAccountResponse>() {
        @Override
        public ResolveAccountResponse createFromParcel(Parcel parcel) {
            return new ResolveAccountResponse(parcel.readInt());
        }

        @Override
        public ResolveAccountResponse[] newArray(int size) {
            return new ResolveAccountResponse[size];
        }
    };

    private final int versionCode;

    public ResolveAccountResponse(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Play services' class writes a safe-parcel header with more fields than this one int, so
        // the parcels differ.
        parcel.writeInt(versionCode);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResolveAccountResponse && ((ResolveAccountResponse) other).versionCode == versionCode;
    }

    @Override
    public int hashCode() {
        return versionCode;
    }
}
