// Stand-in for the Google Mobile Ads request, a service that is not rebuilt here: it carries
// nothing to any server.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The device ID is dropped here, unlike the Mobile Ads SDK, which records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
