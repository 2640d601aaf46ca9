/*
 * Builds an AdView with the requested size and the shared bannerId, attaches it to the caller's
 * layout, then sends a default ad request; the two-argument form uses the standard banner size.
 * The ids are mutable statics, so a change affects only banners created afterwards.
 */
package ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Adds an AdMob banner to the given layout and loads it.
 */
public class AdBannerLoader {
    public static String bannerId = "ca-app-pub-3940256099942544/6300978111";
    public static String interstitialId = "ca-app-pub-3940256099942544/1033173712";

    public static void loadBanner(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdSize.BANNER);
    }

    public static void loadBanner(Activity activity, LinearLayout layout, AdSize size) {
        AdView adView = new AdView(activity);
        adView.setAdSize(size);
        adView.setAdUnitId(bannerId);
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
