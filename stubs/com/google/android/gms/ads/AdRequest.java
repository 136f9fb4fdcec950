// Stand-in for the ad SDK's AdRequest (com.google.android.gms.ads), which no registry serves: a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The no-fill error code that the stand-in's loads report. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
