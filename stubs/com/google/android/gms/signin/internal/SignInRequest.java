// Stand-in for Google Play services' SignInRequest (com.google.android.gms.signin.internal), which no
// registry serves: an int and a ResolveAccountRequest, parcelled by the app's unnamed.SignInRequestCreator.
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;

import unnamed.SignInRequestCreator;

public class SignInRequest implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();

    public final int a;
    private final ResolveAccountRequest b;

    public SignInRequest(int a, ResolveAccountRequest b) {
        this.a = a;
        this.b = b;
    }

    public ResolveAccountRequest a() {
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SignInRequestCreator.write(this, parcel, flags);
    }
}
