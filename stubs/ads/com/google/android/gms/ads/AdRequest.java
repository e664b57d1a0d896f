/*
 * Stand-in for the ad service's request (play-services-ads is not served, and an ad service is not
 * rebuilt here). It carries nothing; AdView.loadAd ignores it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
