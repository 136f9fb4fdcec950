// Stand-in for Google Play services' SignInResponse (com.google.android.gms.signin.internal), which no
// registry serves: an int, a ConnectionResult and a ResolveAccountResponse, parcelled by the app's
// unnamed.SignInResponseCreator.
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;

import unnamed.SignInResponseCreator;

public class SignInResponse implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();

    public final int a;
    private final ConnectionResult b;
    private final ResolveAccountResponse c;

    public SignInResponse(int a, ConnectionResult b, ResolveAccountResponse c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public ConnectionResult a() {
        return b;
    }

    public ResolveAccountResponse b() {
        return c;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SignInResponseCreator.write(this, parcel, flags);
    }
}
