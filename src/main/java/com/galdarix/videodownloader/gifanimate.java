/*
 * Shows an animated GIF in a GifImageView, with an optional ad banner and a back arrow in the
 * action bar. The image comes either from a gif extra holding a file URI string or from an
 * ACTION_VIEW intent with an image type. Each source also sets the action bar title to the file
 * name without .gif. When both are present, the gif extra is loaded last, so it replaces the
 * viewed image.
 */
package com.galdarix.videodownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import ads.AdBannerLoader;
import ads.FacebookAdConfig;
import ads.StartAppConfig;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

public class gifanimate extends AppCompatActivity {

    GifImageView gifView;
    String gifTitle = "playing ...";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifanimatedxml);

        /* show ad*/
        LinearLayout adView = (LinearLayout)findViewById(R.id.unitads);
        // R.string.ads picks the banner: 1 uses AdBannerLoader, 2 the StartApp banner and 3 a
        // Facebook 320x50 banner. Any other value shows none.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")){
                AdBannerLoader.loadBanner(gifanimate.this, adView);
            } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")){
            try {
                // The StartApp SDK is initialised with StartAppConfig.appId before its banner is
                // created.
                StartAppSDK.init(this, StartAppConfig.appId, true);
                Banner startAppBanner = new Banner(gifanimate.this);
                adView.addView(startAppBanner);
            } catch (Exception e){
                e.getStackTrace();
            }
        } else if(getResources().getString(R.string.ads).toLowerCase().equals("3")){
            try
            {
                AdView facebookadview = new AdView(gifanimate.this, FacebookAdConfig.placementId, AdSize.BANNER_320_50);
                adView.addView(facebookadview);
                // The Facebook view is added to the layout before loadAd is called.
                facebookadview.loadAd();
            } catch (Exception e){
                e.getStackTrace();
            }
        }

        /*get animation file name if it can */
        try {
            if (getIntent().hasExtra("gif")) {
                gifTitle = getIntent().getStringExtra("gif").substring(getIntent().getStringExtra("gif").lastIndexOf("/") + 1).split("\\.gif")[0];
            }
        } catch (Exception h) {
            Toast.makeText(gifanimate.this, "please try again! .", Toast.LENGTH_LONG).show();
        }

        /* if the gif animation opened from SD card */
        try{
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // type is checked for null first so that startsWith cannot throw; only image types are
            // shown.
            if (Intent.ACTION_VIEW.equals(action) && type != null) {
                if (type.startsWith("image/")) {

                    /* get gif animation file name*/
                    try{
                        gifTitle = intent.getData().getPath().substring(intent.getData().getPath().lastIndexOf("/") + 1).split("\\.gif")[0];
                    } catch (Exception g){}

                    gifView = (GifImageView) findViewById(R.id.gif);
                    gifView.setImageURI(intent.getData());
                }
            }

        } catch (Exception g) {}


            /* add back button to activity*/
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Set here, after both name lookups above, so the title shows the derived name.
            getSupportActionBar().setTitle(gifTitle);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        try {
            if (getIntent().hasExtra("gif")) {
                // The extra is parsed as a URI, and its path is used as a file. From API 24 a
                // content URI from FileProvider under the authority packageName.provider is used;
                // older versions take a plain file URI.
                Uri gifurl = (Build.VERSION.SDK_INT >= 24) ? FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(Uri.parse(getIntent().getStringExtra("gif")).getPath())) : Uri.fromFile(new File(Uri.parse(getIntent().getStringExtra("gif")).getPath()));
                gifView = (GifImageView) findViewById(R.id.gif);
                gifView.setImageURI(gifurl);
            }

        } catch (Exception r) {
            // Any failure here, such as a URI with no path, shows a toast and leaves the view as
            // it was.
            Toast.makeText(gifanimate.this, "please try again! .", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The up arrow closes this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
