// Stand-in for Google Mobile Ads' ad listener (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdImpression() {
    }

    public void onAdClosed() {
    }
}
