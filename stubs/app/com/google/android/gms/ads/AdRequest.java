/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: that ad service is served by no registry
 * here. A request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The SDK's Builder can set keywords or a content URL before build; this one has nothing
         * to set.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
