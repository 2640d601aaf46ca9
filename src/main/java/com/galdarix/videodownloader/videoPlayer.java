/*
 * Plays one video, given as a URI string in the "vid" intent extra, in a VideoView with standard
 * media controls, behind a cancelable buffering dialog. onCreate fills the ad slot according to
 * the ads setting, reads the extra, opens the dialog and then calls playVideo. playVideo sets up
 * the prepared and error listeners. When setup throws or the player reports an error, the activity
 * closes and hands the URI to AppUtils.openVideo.
 */
package com.galdarix.videodownloader;

import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.facebook.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import utils.AppUtils;
import ads.AdBannerLoader;
import ads.FacebookAdConfig;
import ads.StartAppConfig;

public class videoPlayer extends AppCompatActivity {
    /**
     * Stays at its initial value when the launching intent lacks the "vid" extra.
     */
    private String videoUrl = "";
    VideoView videoView;
    /**
     * Static, so it is shared by every instance. It is dismissed when playback is prepared, when
     * setup or preparation fails, and when the player is destroyed.
     */
    private static ProgressDialog loadingDialog;

    /**
     * Needs videoView and loadingDialog set first; onCreate assigns both before calling it, and
     * every listener here dismisses that dialog.
     */
    private void playVideo() {
        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            MediaController mediaController = new MediaController(this);
            // Anchors the play, pause and seek controls to the video view.
            mediaController.setAnchorView(videoView);
            Uri video = Uri.parse(videoUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            // Playback starts only once the player is prepared, which is also when the buffering
            // dialog closes.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    loadingDialog.dismiss();
                    videoView.start();
                }
            });
            // A failure while preparing closes the dialog and hands the video on, as setup errors do.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    loadingDialog.dismiss();
                    finish();
                    AppUtils.openVideo(videoUrl, videoPlayer.this);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    return true;
                }
            });

        } catch (Exception e) {
            // The dialog is closed before finish, and openVideo gets its own try, so a second
            // failure cannot escape this handler.
            loadingDialog.dismiss();
            System.out.println("Video Play Error :" + e.toString());
            finish();
            try {
                AppUtils.openVideo(videoUrl, this);
            } catch (Exception h) {
                h.getStackTrace();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.unitads);


        // Same ads codes as the file list screen: "1", "2" and "3" each pick a different banner
        // source, and any other value leaves the slot empty.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            AdBannerLoader.loadBanner(videoPlayer.this, adContainer);

        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(videoPlayer.this, StartAppConfig.appId,
                        true);
                adContainer.addView(new Banner(videoPlayer.this));

            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout adCont = (LinearLayout) findViewById(R.id.unitads);
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, FacebookAdConfig.placementId,
                        AdSize.BANNER_320_50);

                adCont.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        if (getIntent().hasExtra("vid")) {
            videoUrl = getIntent().getStringExtra("vid");
        }
        videoView = (VideoView) findViewById(R.id.videoView);
        // The dialog opens before playVideo so the listeners set there can close it. Because it is
        // cancelable, back dismisses it without stopping playback.
        loadingDialog = ProgressDialog.show(this, "", "Buffering video...", true);
        loadingDialog.setCancelable(true);
        playVideo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving this activity's window.
        loadingDialog.dismiss();
        super.onDestroy();
    }

}
