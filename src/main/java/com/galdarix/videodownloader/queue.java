/*
 * Shows the download queue: a fullscreen screen with an up button, an optional ad banner, and a
 * RecyclerView of pending downloads. The banner provider is chosen by the R.string.ads value, and
 * any value other than "1", "2" or "3" shows none. The list is DownloadQueueAdapter over
 * MainActivity.downloadIds itself, so rows the adapter drops are gone from that shared list too.
 * Pressing up finishes the activity.
 */
package com.galdarix.videodownloader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.Random;

import utils.AppUtils;
import ads.AdBannerLoader;
import ads.FacebookAdConfig;
import ads.StartAppConfig;

public class queue extends AppCompatActivity{

    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fullscreen flags are set on the window before setContentView.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        catch(Exception e){
            e.getStackTrace();
        }
        setContentView(R.layout.recycler_queue);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_queue));
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // The value is lowercased before comparison. "1" picks one of two banner setups at random,
        // "2" a StartApp banner and "3" a Facebook Audience Network banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                // nextInt(2) returns 0 or 1. Case 0 loads the default banner, and case 1 may
                // request a larger size.
                int random = new Random().nextInt(2);
                switch (random) {
                    case 0:

                        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                    break;
                    case 1:
                        DisplayMetrics displaymetrics = new DisplayMetrics();

                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                        int width = displaymetrics.widthPixels;
                        if(getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // The larger 280x150 size is used only if the width in dp minus 70 is
                            // at least 280. A 360 dp screen gives 290 and qualifies; a 320 dp
                            // screen gives 250 and falls back to the default banner.
                            if ((AppUtils.pxToDp(width, this) - 70) >= 280) {
                                AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads), new AdSize(280, 150));
                            } else {
                                AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                            }
                        }
                        else{
                            AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                        }

                    break;
                }
            } catch (Exception e) {
                // If anything in the random setup throws, one more attempt loads the default
                // banner, and a second failure is ignored.
                try {
                    AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.unitads));
                } catch (Exception e1) {
                    e1.getStackTrace();

                }
            }
        }
        else if(getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // The SDK is initialised before its Banner view is created and added to the
                // container.
                StartAppSDK.init(this, StartAppConfig.appId, true);
                LinearLayout banner= (LinearLayout) findViewById(R.id.unitads);
                Banner startAppBanner = new Banner(this);
                banner.addView(startAppBanner);

            } catch (Exception e) {
                e.getStackTrace();
            }

        }
        else if(getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout banner= (LinearLayout) findViewById(R.id.unitads);
                // A 320x50 banner with the configured placement id is added to the layout before
                // loadAd() is called.
                final AdView adView =new AdView(this, FacebookAdConfig.placementId, com.facebook.ads.AdSize.BANNER_320_50 );
                banner.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }

        }

        recyclerView= (RecyclerView) findViewById(R.id.my_recycler_queue);

        // Fixed size tells RecyclerView that row changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager= new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // The static list is passed itself, not a copy, so removals in the adapter reach
        // MainActivity.downloadIds.
        adapter = new DownloadQueueAdapter(this, MainActivity.downloadIds);

        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();




    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes this screen instead of relying on a declared parent
                // activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
