// Plain stand-in for StartApp's SDK (not served): an interstitial that is never ready.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
    public enum AdMode {AUTOMATIC}

    public StartAppAd(Context context) {
    }

    public void loadAd(AdMode mode) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    public void onBackPressed() {
    }
}
