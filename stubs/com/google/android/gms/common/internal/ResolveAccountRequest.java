// Stand-in for Google Play services' ResolveAccountRequest (com.google.android.gms.common.internal), which no registry
// serves: only one int, sessionId, written as a plain int.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ResolveAccountRequest implements Parcelable {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR = new Parcelable.Creator<ResolveAccountRequest>() {
        @Override
        public ResolveAccountRequest createFromParcel(Parcel parcel) {
            return new ResolveAccountRequest(parcel.readInt());
        }

        @Override
        public ResolveAccountRequest[] newArray(int size) {
            return new ResolveAccountRequest[size];
        }
    };

    private final int sessionId;

    public ResolveAccountRequest(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Play services' class writes a safe-parcel header with further fields, so the two parcels
        // differ.
        parcel.writeInt(sessionId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResolveAccountRequest && ((ResolveAccountRequest) other).sessionId == sessionId;
    }

    @Override
    public int hashCode() {
        return sessionId;
    }
}
