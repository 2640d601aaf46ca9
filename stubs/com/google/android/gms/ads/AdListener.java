// Plain stand-in for AdMob (play-services-ads is not served): ad events; none arrive, as no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
