/*
 * Shows up to four image links, three video links and three m3u8 playlist links from its
 * arguments, each in its own row of a dialog. Image and video rows pass the URL and a target file
 * path to DownloadLauncher once a storage permission request, resolved in
 * onRequestPermissionsResult, runs the row's runnable. Playlist rows run DownloadTask, which
 * fetches the playlist, extracts part links and appends each part's bytes to one .mp4 file while
 * moving that row's progress bar. getDownloadDir gives both paths their folder, and pendingCount
 * closes the dialog after the last image or video row starts, but only when no playlist links were
 * passed.
 */
package com.galdarix.videodownloader;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import utils.AppUtils;
import utils.DownloadLauncher;
import utils.PermissionRequest;
import utils.UrlHelper;

/**
 * The layout has fixed rows: four image rows, three video rows and three playlist rows. Widget n
 * in each group belongs to list index n-1. The numbered m3u8Path and m3u8Task fields hold each
 * playlist row's own state, which the stop, open, share and delete buttons read.
 */
public class NewDownloadDialog extends DialogFragment {
    /**
     * onRequestPermissionsResult routes results with this code to the latest permissionRequest.
     */
    final int requestCode = 123;
    /**
     * Holds only the latest request. Each download or watch click replaces it, so a permission
     * result always runs the runnable from the most recent click.
     */
    PermissionRequest permissionRequest;
    /**
     * Set in onCreateView when the playlist list is not empty. While it is true, startDownload
     * neither decrements pendingCount nor dismisses the dialog.
     */
    boolean hasM3u8 = false;
    // SharedPreferences
    SharedPreferences prefs;
    // Text View
    TextView copyText, progressText1, progressText2, progressText3;
    // EditText
    private EditText imageEditText1, imageEditText2, imageEditText3, imageEditText4, videoEditText1, videoEditText2, videoEditText3;
    // ImageButton
    ImageButton imageButton1, imageButton2, imageButton3, imageButton4, videoButton1, videoButton2, videoButton3;
    // Button
    Button
            viewButton1, viewButton2, viewButton3, viewButton4, watchButton1, watchButton2, watchButton3,
            m3u8Button1, m3u8Button2, m3u8Button3, deleteButton1, deleteButton2, deleteButton3, shareButton1, shareButton2, shareButton3, openButton1, openButton2, openButton3, stopButton1, stopButton2, stopButton3, copyTextButton, cancelButton;
    // LinearLayout
    private LinearLayout imageLayout1, imageLayout2, imageLayout3, imageLayout4, videoLayout1, videoLayout2, videoLayout3, m3u8Layout1, m3u8Layout2, m3u8Layout3,
            m3u8ButtonBar1, m3u8ButtonBar2, m3u8ButtonBar3, m3u8ProgressLayout1, m3u8ProgressLayout2, m3u8ProgressLayout3,
            m3u8FinishedLayout1, m3u8FinishedLayout2, m3u8FinishedLayout3;
    // ProgressBar
    ProgressBar progressBar1, progressBar2, progressBar3;
    // String
    String description, m3u8Path1, m3u8Path2, m3u8Path3;
    // AsyncTask
    AsyncTask m3u8Task1 = null, m3u8Task2 = null, m3u8Task3 = null;
    // int
    int pendingCount;
    // ArrayList<String>
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * These empty lists are replaced in onCreateView by the lists from the arguments bundle, and
     * those lists are then deduplicated in place.
     */
    private ArrayList<String> videoUrls = new ArrayList<String>();
    private ArrayList<String> m3u8Urls = new ArrayList<String>();

    // Method to get Download Dir
    String getDownloadDir() {
        // Returns the folder saved in prefs. If no folder is saved yet, it builds one under the
        // external storage root from the folder-name resource and saves it, so later calls take
        // the first branch. mkdir creates only the last path level and its result is ignored, so
        // the path is returned whether or not the folder could be made.
        String downloadPath = "";
        // "DEFAULT" is the value getString returns when the key is missing, so this tests whether
        // a folder was ever stored.
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            downloadPath = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            File myDir = new File(downloadPath);
            if (!myDir.exists()) {
                myDir.mkdir();
            }
        } else {
            // For a folder-name resource F, this gives <external root>/F.
            downloadPath = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            File myDir = new File(downloadPath);
            if (!myDir.exists()) {
                myDir.mkdir();
            }
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next call already sees the saved path.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), downloadPath);
            editor.apply();
        }
        return downloadPath;
    }

    // Method to start Download
    void startDownload(String downLink, EditText editText, LinearLayout linearLayout) {
        // Hides the soft keyboard, which may still be open from editing a file name field, before
        // the toast and before the row disappears.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        try {
            String s;
            // The typed name is used as is and followed directly by whatever
            // UrlHelper.extensionFromUrl returns for the link. No separator is added here. An
            // empty field falls back to a generated name.
            if (!editText.getText().toString().isEmpty()) {
                s = getDownloadDir() + File.separator + editText.getText().toString() + UrlHelper.extensionFromUrl(downLink);
            } else {
                s = getDownloadDir() + File.separator + AppUtils.newFileName() + UrlHelper.extensionFromUrl(downLink);
            }
            // Notifications default to on when the preference has never been set.
            boolean isNotify = prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
            // Start Download
            MainActivity.downloadIds.add(DownloadLauncher.start(getActivity(), downLink, s, isNotify));

            // Toasts are shown only while the fragment is visible, because the permission callback
            // can arrive after the dialog has been hidden.
            if (isVisible()) {
                Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
            }
            // Hiding the row removes its button, so the same link cannot be started twice from
            // this dialog.
            linearLayout.setVisibility(View.GONE);
            // pendingCount counts the image and video rows not yet started. For example, two
            // images and one video start at 3, and the third started row brings it to 0 and
            // dismisses the dialog.
            if (!hasM3u8) {
                pendingCount--;
                if (pendingCount == 0) {
                    getDialog().dismiss();
                }
            }
        } catch (Exception e) {
            // Any exception from the first attempt leads to one retry with a generated file name
            // in place of the typed one. This retry repeats the same bookkeeping for the row and
            // the count.
            try {
                String s;
                s = getDownloadDir() + File.separator + AppUtils.newFileName() + UrlHelper.extensionFromUrl(downLink);
                boolean isNotify = prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
                // Start Download
                MainActivity.downloadIds.add(DownloadLauncher.start(getActivity(), downLink, s, isNotify));

                if (isVisible()) {
                    Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
                }
                linearLayout.setVisibility(View.GONE);
                if (!hasM3u8) {
                    pendingCount--;
                    if (pendingCount == 0) {
                        getDialog().dismiss();
                    }
                }
            } catch (Exception ex) {
                // If the retry also throws, only a short toast is shown. The row stays visible so
                // the user can press it again.
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class builds the dialog window that onCreateView's content goes into.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        try {
            // requestFeature must run before the window receives content. Any exception is
            // swallowed, and the dialog then keeps its title bar.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.getMessage();
        }
        // Taps outside the window do not close the dialog. The cancel button stops running
        // playlist tasks before it dismisses.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {// Find View by id
        // Inflates the whole layout. Rows are revealed below by count, so their hidden state must
        // come from the layout.
        View view = inflater.inflate(R.layout.newdownloaddialog, container, false);

        // Ids end in the row number. The listeners below pair row n with list index n-1.
        imageEditText1 = (EditText) view.findViewById(R.id.editimage1);
        imageEditText2 = (EditText) view.findViewById(R.id.editimage2);
        imageEditText3 = (EditText) view.findViewById(R.id.editimage3);
        imageEditText4 = (EditText) view.findViewById(R.id.editimage4);
        imageButton1 = (ImageButton) view.findViewById(R.id.image1);
        imageButton2 = (ImageButton) view.findViewById(R.id.image2);
        imageButton3 = (ImageButton) view.findViewById(R.id.image3);
        imageButton4 = (ImageButton) view.findViewById(R.id.image4);
        viewButton1 = (Button) view.findViewById(R.id.view1);
        viewButton2 = (Button) view.findViewById(R.id.view2);
        viewButton3 = (Button) view.findViewById(R.id.view3);
        viewButton4 = (Button) view.findViewById(R.id.view4);
        imageLayout1 = (LinearLayout) view.findViewById(R.id.linearimage1);
        imageLayout2 = (LinearLayout) view.findViewById(R.id.linearimage2);
        imageLayout3 = (LinearLayout) view.findViewById(R.id.linearimage3);
        imageLayout4 = (LinearLayout) view.findViewById(R.id.linearimage4);
        videoEditText1 = (EditText) view.findViewById(R.id.editvideo1);
        videoEditText2 = (EditText) view.findViewById(R.id.editvideo2);
        videoEditText3 = (EditText) view.findViewById(R.id.editvideo3);
        videoButton1 = (ImageButton) view.findViewById(R.id.video1);
        videoButton2 = (ImageButton) view.findViewById(R.id.video2);
        videoButton3 = (ImageButton) view.findViewById(R.id.video3);
        watchButton1 = (Button) view.findViewById(R.id.watch1);
        watchButton2 = (Button) view.findViewById(R.id.watch2);
        watchButton3 = (Button) view.findViewById(R.id.watch3);
        videoLayout1 = (LinearLayout) view.findViewById(R.id.linearvideo1);
        videoLayout2 = (LinearLayout) view.findViewById(R.id.linearvideo2);
        videoLayout3 = (LinearLayout) view.findViewById(R.id.linearvideo3);
        m3u8Button1 = (Button) view.findViewById(R.id.m3u81);
        m3u8Button2 = (Button) view.findViewById(R.id.m3u82);
        m3u8Button3 = (Button) view.findViewById(R.id.m3u83);
        m3u8Layout1 = (LinearLayout) view.findViewById(R.id.linearm3u81);
        m3u8Layout2 = (LinearLayout) view.findViewById(R.id.linearm3u82);
        m3u8Layout3 = (LinearLayout) view.findViewById(R.id.linearm3u83);
        m3u8ButtonBar1 = (LinearLayout) view.findViewById(R.id.btnleanerm3u81);
        m3u8ButtonBar2 = (LinearLayout) view.findViewById(R.id.btnleanerm3u82);
        m3u8ButtonBar3 = (LinearLayout) view.findViewById(R.id.btnleanerm3u83);
        m3u8ProgressLayout1 = (LinearLayout) view.findViewById(R.id.progressleanerm3u81);
        m3u8ProgressLayout2 = (LinearLayout) view.findViewById(R.id.progressleanerm3u82);
        m3u8ProgressLayout3 = (LinearLayout) view.findViewById(R.id.progressleanerm3u83);
        m3u8FinishedLayout1 = (LinearLayout) view.findViewById(R.id.finalleanerm3u81);
        m3u8FinishedLayout2 = (LinearLayout) view.findViewById(R.id.finalleanerm3u82);
        m3u8FinishedLayout3 = (LinearLayout) view.findViewById(R.id.finalleanerm3u83);
        openButton1 = (Button) view.findViewById(R.id.openm3u81);
        openButton2 = (Button) view.findViewById(R.id.openm3u82);
        openButton3 = (Button) view.findViewById(R.id.openm3u83);
        shareButton1 = (Button) view.findViewById(R.id.sharem3u81);
        shareButton2 = (Button) view.findViewById(R.id.sharem3u82);
        shareButton3 = (Button) view.findViewById(R.id.sharem3u83);
        deleteButton1 = (Button) view.findViewById(R.id.deletem3u81);
        deleteButton2 = (Button) view.findViewById(R.id.deletem3u82);
        deleteButton3 = (Button) view.findViewById(R.id.deletem3u83);
        progressBar1 = (ProgressBar) view.findViewById(R.id.progressbar1);
        progressBar2 = (ProgressBar) view.findViewById(R.id.progressbar2);
        progressBar3 = (ProgressBar) view.findViewById(R.id.progressbar3);
        progressText1 = (TextView) view.findViewById(R.id.txtprogress1);
        progressText2 = (TextView) view.findViewById(R.id.txtprogress2);
        progressText3 = (TextView) view.findViewById(R.id.txtprogress3);
        stopButton1 = (Button) view.findViewById(R.id.m3u8stop1);
        stopButton2 = (Button) view.findViewById(R.id.m3u8stop2);
        stopButton3 = (Button) view.findViewById(R.id.m3u8stop3);

        // show ads when dialog is showing
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            // The ads resource picks the ad source. Each dialog opening adds one to the shared
            // attemptCount until it equals attemptLimit. At the limit, a loaded ad is shown and
            // the count resets to 0. An unloaded ad is only requested and the count stays at the
            // limit, so the next opening tries again. With a limit of 3, openings one to three
            // count up and the fourth shows an ad.
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.adMobInterstitial.isLoaded()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.adMobInterstitial.show();
                } else {
                    MainActivity.loadInterstitialAd();
                }
            } else {
                MainActivity.attemptCount++;
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.startAppAd.isReady()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.startAppAd.showAd();
                } else {
                    MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                }
            } else {
                MainActivity.attemptCount++;
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.facebookInterstitial.isAdLoaded()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.facebookInterstitial.show();
                } else {
                    MainActivity.facebookInterstitial.loadAd();
                }
            } else {
                MainActivity.attemptCount++;
            }
        }

        // The copy text and its button appear only when a non-empty description was passed.
        copyText = (TextView) view.findViewById(R.id.copytext);
        copyTextButton = (Button) view.findViewById(R.id.btncopytext);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        // get imagelist and vidoeList and follow param to fill on view
        imageUrls = getArguments().getStringArrayList("imagelist");
        // The bundle must carry "imagelist", "videolist", "m3u8list" and "desc".
        // getStringArrayList and getString return null for a missing key, and the size and isEmpty
        // calls below would then throw.
        videoUrls = getArguments().getStringArrayList("videolist");
        m3u8Urls = getArguments().getStringArrayList("m3u8list");
        description = getArguments().getString("desc");
        // This flag is fixed for the dialog's lifetime. Playlist rows keep the dialog open after
        // every image and video row has started.
        if (m3u8Urls.size() > 0) {
            hasM3u8 = true;
        }

        // extract duplicate url from list
        Set<String> imageUrlSet = new HashSet<String>();
        // A HashSet drops the original order, so row 1 may show any of the distinct links. The
        // count and the rows below use the deduplicated lists.
        imageUrlSet.addAll(imageUrls);
        imageUrls.clear();
        imageUrls.addAll(imageUrlSet);

        Set<String> videoUrlSet = new HashSet<String>();
        videoUrlSet.addAll(videoUrls);
        videoUrls.clear();
        videoUrls.addAll(videoUrlSet);

        Set<String> m3u8UrlSet = new HashSet<String>();
        m3u8UrlSet.addAll(m3u8Urls);
        m3u8Urls.clear();
        m3u8Urls.addAll(m3u8UrlSet);

        // Counted after deduplication, so a link passed twice counts once. Images [a, a, b] and
        // videos [c] give 3.
        pendingCount = imageUrls.size() + videoUrls.size();

        // Only the first four distinct image links get a row. Each default name is a generated
        // name with the index appended, so the third image gets a generated name followed by "2".
        for (int i = 0; i < imageUrls.size(); i++) {
            if (i == 0) {
                imageLayout1.setVisibility(View.VISIBLE);
                imageEditText1.setText(AppUtils.newFileName() + i);
            } else if (i == 1) {
                imageLayout2.setVisibility(View.VISIBLE);
                imageEditText2.setText(AppUtils.newFileName() + i);
            } else if (i == 2) {
                imageLayout3.setVisibility(View.VISIBLE);
                imageEditText3.setText(AppUtils.newFileName() + i);
            } else if (i == 3) {
                imageLayout4.setVisibility(View.VISIBLE);
                imageEditText4.setText(AppUtils.newFileName() + i);
            }
        }

        // Only three video rows exist, so video links past the third are not shown.
        for (int i = 0; i < videoUrls.size(); i++) {
            if (i == 0) {
                videoLayout1.setVisibility(View.VISIBLE);
                videoEditText1.setText(AppUtils.newFileName() + i);
            } else if (i == 1) {
                videoLayout2.setVisibility(View.VISIBLE);
                videoEditText2.setText(AppUtils.newFileName() + i);
            } else if (i == 2) {
                videoLayout3.setVisibility(View.VISIBLE);
                videoEditText3.setText(AppUtils.newFileName() + i);
            }
        }

        // Playlist rows have no name field. Their file name is generated when the download starts.
        for (int i = 0; i < m3u8Urls.size(); i++) {
            if (i == 0) {
                m3u8Layout1.setVisibility(View.VISIBLE);
            } else if (i == 1) {
                m3u8Layout2.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                m3u8Layout3.setVisibility(View.VISIBLE);
            }
        }

        // The description text is shown as-is for copying.
        if (!description.isEmpty()) {
            copyText.setVisibility(View.VISIBLE);
            copyTextButton.setVisibility(View.VISIBLE);
            copyText.setText(description);
        }

        // set click listener on imageButton
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download is wrapped in a runnable so it can run later, from
                // onRequestPermissionsResult through permissionRequest.onGranted, after the user
                // answers the permission prompt.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Row 1 is visible only when the list has at least one element, so index 0
                        // exists whenever this button can be pressed.
                        startDownload(imageUrls.get(0), imageEditText1, imageLayout1);
                    }
                };
                // requestCode ties the result back to this fragment's switch in
                // onRequestPermissionsResult.
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(1), imageEditText2, imageLayout2);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(2), imageEditText3, imageLayout3);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageUrls.get(3), imageEditText4, imageLayout4);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        viewButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        viewButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        viewButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        viewButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        videoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Video rows take the same path as image rows: the typed name, the row to
                        // hide and the shared pendingCount.
                        startDownload(videoUrls.get(0), videoEditText1, videoLayout1);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        videoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoUrls.get(1), videoEditText2, videoLayout2);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        videoButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoUrls.get(2), videoEditText3, videoLayout3);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Opens videoPlayer with the remote URL, not a local file path, under the
                        // "vid" extra. This is still gated by the storage permission request.
                        Intent intent = new Intent(getActivity(), videoPlayer.class);
                        intent.putExtra("vid", videoUrls.get(0));
                        getActivity().startActivity(intent);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Same as the first watch button, for the second video link.
                        Intent intent2 = new Intent(getActivity(), videoPlayer.class);
                        intent2.putExtra("vid", videoUrls.get(1));
                        getActivity().startActivity(intent2);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        watchButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Same as the first watch button, for the third video link.
                        Intent intent3 = new Intent(getActivity(), videoPlayer.class);
                        intent3.putExtra("vid", videoUrls.get(2));
                        getActivity().startActivity(intent3);
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        m3u8Button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The button bar is swapped for the progress view, so a started playlist
                        // row cannot be started again.
                        m3u8ButtonBar1.setVisibility(View.GONE);
                        m3u8ProgressLayout1.setVisibility(View.VISIBLE);
                        // The path is fixed before the task starts, so the stop, open, share and
                        // delete buttons all act on the same file. Playlist output always gets the
                        // .mp4 extension.
                        m3u8Path1 = getDownloadDir() + File.separator + AppUtils.newFileName() + ".mp4";
                        // The range 0 to 100 matches the integer percentages that DownloadTask
                        // publishes.
                        progressBar1.setMax(100);
                        progressBar1.setProgress(0);
                        // The task reads only the URL and the method name, which doInBackground
                        // uppercases to GET. The empty third argument is never read. The returned
                        // task is kept so the stop and cancel buttons can reach it.
                        m3u8Task1 = new DownloadTask(m3u8ProgressLayout1, m3u8FinishedLayout1, m3u8Path1, progressBar1, progressText1)
                                .execute(m3u8Urls.get(0), "get", "");
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        m3u8Button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonBar2.setVisibility(View.GONE);
                        m3u8ProgressLayout2.setVisibility(View.VISIBLE);
                        m3u8Path2 = getDownloadDir() + File.separator + AppUtils.newFileName() + ".mp4";
                        progressBar2.setMax(100);
                        progressBar2.setProgress(0);
                        m3u8Task2 = new DownloadTask(m3u8ProgressLayout2, m3u8FinishedLayout2, m3u8Path2, progressBar2, progressText2)
                                .execute(m3u8Urls.get(1), "get", "");
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        m3u8Button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonBar3.setVisibility(View.GONE);
                        m3u8ProgressLayout3.setVisibility(View.VISIBLE);
                        m3u8Path3 = getDownloadDir() + File.separator + AppUtils.newFileName() + ".mp4";
                        progressBar3.setMax(100);
                        progressBar3.setProgress(0);
                        m3u8Task3 = new DownloadTask(m3u8ProgressLayout3, m3u8FinishedLayout3, m3u8Path3, progressBar3, progressText3)
                                .execute(m3u8Urls.get(2), "get", "");
                    }
                };
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runnable, requestCode);
                permissionRequest.request(getActivity());
            }
        });

        stopButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check makes a second press do nothing. cancel(true) interrupts the
                // worker, and the loop in doInBackground checks isCancelled before each read and
                // each write. The whole row is hidden and any part of the file already written is
                // deleted.
                if (m3u8Task1 != null) {
                    m3u8Task1.cancel(true);
                    m3u8Task1 = null;
                    m3u8Layout1.setVisibility(View.GONE);
                    File file = new File(m3u8Path1);
                    if (file.exists()) {
                        file.delete();//  to make sure if stop download button will pressed, the file will delete
                    }
                }
            }
        });

        stopButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same stop sequence, for the second playlist row.
                if (m3u8Task2 != null) {
                    m3u8Task2.cancel(true);
                    m3u8Task2 = null;
                    m3u8Layout2.setVisibility(View.GONE);
                    File file = new File(m3u8Path2);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        stopButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same stop sequence, for the third playlist row.
                if (m3u8Task3 != null) {
                    m3u8Task3.cancel(true);
                    m3u8Task3 = null;
                    m3u8Layout3.setVisibility(View.GONE);
                    File file = new File(m3u8Path3);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        });

        openButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These buttons sit in the finished layout, which is shown only after the task
                // returns "done", so the path is set by then.
                AppUtils.openFile(m3u8Path1, getActivity());
            }
        });

        openButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openFile(m3u8Path2, getActivity());
            }
        });

        openButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openFile(m3u8Path3, getActivity());
            }
        });

        shareButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the same file path that was fixed when this row's download began.
                AppUtils.shareFile(m3u8Path1, getActivity());
            }
        });

        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareFile(m3u8Path2, getActivity());
            }
        });

        shareButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.shareFile(m3u8Path3, getActivity());
            }
        });

        deleteButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is hidden only when the file existed. The toast confirms that the delete
                // succeeded.
                File file = new File(m3u8Path1);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    m3u8Layout1.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deleteButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(m3u8Path2);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    m3u8Layout2.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        deleteButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(m3u8Path3);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    m3u8Layout3.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // SharedPreferences
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);

        copyTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the description as plain text under the label "text". The toast is shown
                // only while the dialog is visible.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", copyText.getText());
                clipboard.setPrimaryClip(clip);
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Text Copied!", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling stops the worker loops but, unlike the stop buttons, leaves partly
                // written files in place and does not clear the task fields.
                if (m3u8Task1 != null) {
                    m3u8Task1.cancel(true);
                }
                if (m3u8Task2 != null) {
                    m3u8Task2.cancel(true);
                }
                if (m3u8Task3 != null) {
                    m3u8Task3.cancel(true);
                }
                getDialog().dismiss();
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int resultRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(resultRequestCode, permissions, grantResults);
        // requestCode is a final int with a constant initializer, so Java accepts it as a case
        // label.
        switch (resultRequestCode) {
            case requestCode:
                // An empty result array, which Android passes when the prompt is interrupted,
                // counts as a denial. Only the first permission's result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.onGranted(getActivity());
                } else {
                    permissionRequest.onDenied(getActivity());
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so there is no window
        // to size.
        if (dialog != null) {
            try {
                // The dialog is made full width and as tall as its content. This is done here,
                // after the window exists, because a layout set earlier would be overridden.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    // Downloads the parts listed in an m3u8 playlist and appends them to one file
    private class DownloadTask extends AsyncTask<String, String, String> {
        /**
         * Each task holds the widgets and output path of a single playlist row, so three tasks can
         * run at once without sharing state.
         */
        LinearLayout progressLayout;
        LinearLayout finishedLayout;
        String filePath;
        ProgressBar progressBar;
        TextView progressText;

        DownloadTask(LinearLayout progressLayout, LinearLayout finishedLayout, String filePath, ProgressBar progressBar, TextView progressText) {
            this.progressLayout = progressLayout;
            this.finishedLayout = finishedLayout;
            this.filePath = filePath;
            this.progressBar = progressBar;
            this.progressText = progressText;
        }

        // Method to publish Progress
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage string from doInBackground, parsed back to an integer
            // for the bar.
            progressBar.setProgress(Integer.valueOf(values[0]));
            progressText.setText("Downloading ... " + values[0] + "%");
        }

        // Method to post execute Download
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A result of "" means the playlist or a part failed. AsyncTask calls onCancelled
            // instead of this method after cancel, so a stopped download reaches neither branch.
            if (result.equals("done")) {
                progressLayout.setVisibility(View.GONE);
                finishedLayout.setVisibility(View.VISIBLE);
                // Reports the finished file to the system so media apps can see it.
                AppUtils.notifyFileAdded(new File(filePath), getActivity());
                if (isVisible()) {
                    Toast.makeText(getActivity(), "Downloaded Successful.", Toast.LENGTH_LONG).show();
                }
            } else {
                if (isVisible()) {
                    Toast.makeText(getActivity(), "failed download.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // disable Android StrictMode
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String content = "";
            // The method name comes from the caller ("get") and is uppercased for
            // setRequestMethod.
            String methodType = strings[1];
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod(methodType.toUpperCase());
                // Both timeouts are 15 seconds, in milliseconds.
                c.setReadTimeout(15000);
                c.setConnectTimeout(15000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                c.setUseCaches(false);
                // getResponseCode sends the request and blocks until the status line arrives.
                int status = c.getResponseCode();
                boolean redirect = false;
                // Only 301, 302 and 303 are followed, and only for one hop. Any other non-200
                // status falls through to the read below, where getInputStream throws for 4xx and
                // 5xx responses and the task returns "".
                if (status != HttpURLConnection.HTTP_OK) {
                    // get redirection url from "location" header field
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
                if (redirect) {
                    String newUrl = c.getHeaderField("Location");
                    c.disconnect();
                    // Location is resolved against the original URL, so relative redirect targets
                    // work. The new request is always a GET.
                    c = (HttpURLConnection) new URL(url, newUrl).openConnection();
                    c.setRequestMethod("GET");
                    c.setReadTimeout(15000);
                    c.setConnectTimeout(15000);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                    c.setUseCaches(false);
                }
                try {
                    // Reads the whole playlist as text, with each line ended by "\n", for
                    // UrlHelper.extractLinks below.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    rd.close();
                    content = sb.toString();
                } catch (Exception ex) {
                    // A failed read or an error status gives "", which onPostExecute reports as a
                    // failed download.
                    return "";
                } finally {
                    c.disconnect();
                }
            } catch (java.io.IOException e) {
                // Failures to open the connection or read the status land here.
                return "";
            }
            // An empty list of links means there is nothing to download, and the task fails with
            // "".
            ArrayList<String> links = UrlHelper.extractLinks(content);
            if (links.size() > 0) {
                try {
                    // get the file by parts and append it
                    int totalParts = links.size();
                    URL url;
                    // The loop stops early on cancel and then falls through to return "done".
                    for (int i = 0; i < totalParts && !isCancelled(); i++) {
                        try {
                            // Share of the parts done before part i, plus 1, e.g. 3 parts give 1, 34,
                            // 67; it is published before part i is fetched.
                            int percentage = 100 * i / totalParts + 1;
                            publishProgress(String.valueOf(percentage));
                            // A link not starting with "http" is taken as relative and resolves
                            // against the playlist url, as a browser would.
                            if (!links.get(i).startsWith("http")) {// relative part urls resolve against the playlist url
                                try {
                                    // Relative parts resolve against the URL the caller passed,
                                    // not against the redirect target.
                                    url = new URL(strings[0]);
                                    links.set(i, new URL(url, links.get(i)).toString());
                                } catch (MalformedURLException e) {
                                    // A link that cannot be resolved stays unchanged. If it then
                                    // fails in new URL below, MalformedURLException is an
                                    // IOException, so the handler there fails the whole download.
                                    e.printStackTrace();
                                }
                            }
                            url = new URL(links.get(i));
                            // Each part is buffered fully in memory before it is written, so a
                            // part dropped by cancel leaves no partial bytes in the file.
                            InputStream inputStream = new BufferedInputStream(url.openStream());
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            byte[] data = new byte[1024];
                            int count;
                            // Reads 1024 bytes at a time. A cancel stops the read partway through
                            // a part.
                            while ((count = inputStream.read(data)) != -1 && !isCancelled()) {
                                outputStream.write(data, 0, count);
                            }
                            outputStream.close();
                            inputStream.close();
                            byte m3u8FileByte[] = outputStream.toByteArray();
                            if (!isCancelled()) {//  when cancel pressed dont save the current part to file
                                // Opened in append mode, so parts join in playlist order and the
                                // first write creates the file. For a plain path,
                                // Uri.parse(filePath).getPath() gives back the same path.
                                FileOutputStream fos = new FileOutputStream(new File(Uri.parse(filePath).getPath()), true);
                                fos.write(m3u8FileByte);
                                fos.close();
                            }
                        } catch (IOException e) {
                            // A part that fails with an IOException fails the whole download.
                            e.printStackTrace();
                            return "";
                        }
                    }
                } catch (Exception e) {
                    // A non-IO exception from the loop is swallowed here. The method then
                    // continues to return "done".
                    e.getStackTrace();
                }
            } else {
                // Reached when the playlist produced no links.
                return "";
            }
            // Reached after the loop once every part was written, or when cancelled.
            return "done";
        }
    }
}
