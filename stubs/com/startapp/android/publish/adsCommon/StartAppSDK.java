// Plain stand-in for StartApp's SDK (not served): initialisation that reaches no ad server.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
