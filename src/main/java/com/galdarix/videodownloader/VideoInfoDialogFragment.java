/*
 * Shows one video address with actions to copy or paste it, pick a save folder, stream it and
 * queue it with the system DownloadManager. The "fromWeb" argument picks the layout: "webview"
 * saves into the public Downloads folder and hides the folder and stream buttons, "addnewdownload"
 * offers paste, and any other value offers copy and stream. Each action that touches storage is
 * wrapped in a PermissionRequest under requestCode, and onRequestPermissionsResult hands the
 * result to whichever request was stored last in permissionRequest. The save folder lives in
 * shared preferences under pref_dir, where "DEFAULT" means none has been stored yet.
 */
package com.galdarix.videodownloader;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import utils.AppUtils;
import utils.PermissionRequest;
import utils.UrlHelper;

public class VideoInfoDialogFragment extends DialogFragment {
    EditText webAddressField, saveAsField;
    Button copyButton, pasteButton, dirButton, cancelButton, streamButton, downloadButton;
    TextView formatView, headerView, dirDownloadView;
    String folderName, id, extension, title, fromWeb;
    String saveDir, fileName, savePath;
    PermissionRequest permissionRequest;
    SharedPreferences prefs;
    /**
     * File size from the arguments; getLong gives 0 when the key is missing.
     */
    Long size;
    /**
     * Distinct codes let the permission callback and onActivityResult tell their results apart.
     */
    final int requestCode = 6282;
    final int dirPickerRequestCode = 8729;
    String url = "";
    boolean useSavedPath = false;
    ///////////////////////////////////////////////////////////////
    /// Download manager
    ///////////////////////////////////////////////////////////////
    void startDownload() {
        if (saveAsField.getText().toString().isEmpty()) {
            fileName = UrlHelper.getFileName(url);
            if (fileName.isEmpty()) {
                fileName = AppUtils.newFileName();
            }
        } else {
            fileName = saveAsField.getText().toString().replace(".", "_");
        }

        //Resolve saveDir using settings
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            saveDir = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
        } else {
            // Default folder: external storage root plus the app's folder name string; it is
            // stored at once, so later downloads take the first branch.
            saveDir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            //Save path to Preference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), saveDir);
            editor.apply();
        }
        if (!new File(saveDir).exists()) {
            // mkdir creates only the last folder of the path.
            new File(saveDir).mkdir();
        }

        //Set Path
        savePath = saveDir + File.separator + fileName + UrlHelper.extensionFromUrl(url);

        //////////////////////////////////////////////////////////////////////
        //Setup download request
        //////////////////////////////////////////////////////////////////////
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // In webview mode the file goes to the public Downloads folder and savePath is not
            // used; the suffix is the extension argument, or the URL's extension when that is
            // empty.
            if (fromWeb.equals("webview")) {
                String suffix = "";
                if (extension.isEmpty()) {
                    suffix = UrlHelper.extensionFromUrl(url);
                } else {
                    suffix = extension;
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + suffix);
            } else {
                request.setDestinationUri(Uri.fromFile(new File(savePath)));
            }
            request.allowScanningByMediaScanner();
            //Check if notification should be displayed
            if (prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true)) {
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            } else {
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
            // The title uses fileName plus the URL's extension, even in webview mode where the
            // saved name may use the extension argument.
            request.setTitle(fileName + UrlHelper.extensionFromUrl(url));
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the new download's id, which is added to MainActivity.downloadIds.
            Long id = dm.enqueue(request);
            MainActivity.downloadIds.add(id);
            Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
            //If the request fails, retry with a generated file name
        } catch (Exception x) {
            // Only savePath gets the generated name; the title and the webview name still use
            // fileName. An error from this second attempt is shown.
            try {
                //last resort: give the save path a generated file name
                savePath = saveDir + File.separator + AppUtils.newFileName() + UrlHelper.extensionFromUrl(url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                if (fromWeb.equals("webview")) {
                    String suffix = "";
                    if (extension.isEmpty()) {
                        suffix = UrlHelper.extensionFromUrl(url);
                    } else {
                        suffix = extension;
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + suffix);
                } else {
                    request.setDestinationUri(Uri.fromFile(new File(savePath)));
                }
                request.allowScanningByMediaScanner();
                //Check if notification should be displayed
                if (prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true)) {
                    request.setVisibleInDownloadsUi(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                } else {
                    request.setVisibleInDownloadsUi(false);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                }
                request.setTitle(fileName + UrlHelper.extensionFromUrl(url));
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                Long id = dm.enqueue(request);
                MainActivity.downloadIds.add(id);
                Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
            } catch (Exception y) {
                // When the second request also throws, nothing is enqueued and only this toast
                // appears.
                Toast.makeText(getActivity(), "something going wrong. please try again!", Toast.LENGTH_LONG).show();
            }
        }
        ///////////////////////////////////////////////////////////////////////
    }
    ///////////////////////////////////////////////////////////////
    /// Use for getting saved folder or resolve it
    ///////////////////////////////////////////////////////////////
    String resolveSaveDir() {
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            saveDir = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
        } else {
            saveDir = Environment.getExternalStorageDirectory() + File.separator + folderName;
            if (!new File(saveDir).exists()) {
                new File(saveDir).mkdir();
            }
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getResources().getString(R.string.pref_dir), saveDir);
                editor.apply();
            } catch (Exception e) {
            }
        }
        return saveDir;
    }
    ///////////////////////////////////////////////////////////////
    /// Directory chooser
    ///////////////////////////////////////////////////////////////
    void openDirectoryPicker() {
        // The picker suggests the app folder name for a new folder, lets the user edit that name
        // and accepts read-only folders; its result arrives in onActivityResult under
        // dirPickerRequestCode.
        final Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(getResources().getString(R.string.foldername))
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, dirPickerRequestCode);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == dirPickerRequestCode) {
            // Only a selected folder is stored; cancelling leaves pref_dir and the button text
            // unchanged. Once stored, the path replaces "DEFAULT" for startDownload and
            // resolveSaveDir.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                //Save path to Preference
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE).edit();
                editor.putString(getResources().getString(R.string.pref_dir), data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
                editor.apply();
                dirButton.setText(data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
            }
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature must be requested before content is set; a failure is ignored, and
        // taps outside do not close the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mp4video_info_dialog, container, false);
        try {
            // Keeps the keyboard hidden on the hosting activity's window; a failure is only
            // logged.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            Log.i("keyboards", e.getMessage());
        }
        //Get controls
        copyButton = (Button) rootView.findViewById(R.id.btncopy);
        pasteButton = (Button) rootView.findViewById(R.id.btnpast);
        dirButton = (Button) rootView.findViewById(R.id.btndir);
        cancelButton = (Button) rootView.findViewById(R.id.btncancel);
        streamButton = (Button) rootView.findViewById(R.id.btnstream);
        downloadButton = (Button) rootView.findViewById(R.id.btndownload);
        webAddressField = (EditText) rootView.findViewById(R.id.editwebadress);
        saveAsField = (EditText) rootView.findViewById(R.id.editsaveas);
        formatView = (TextView) rootView.findViewById(R.id.format);
        dirDownloadView = (TextView) rootView.findViewById(R.id.btndirdownload);
        headerView = (TextView) rootView.findViewById(R.id.header);

        /////////////////////////////////////////////////////////////
        // Get url from argument and set it to the edit text
        /////////////////////////////////////////////////////////////
        // Arguments are required; with none, getString is called on null and throws. A missing
        // size reads as 0.
        Bundle bundle = getArguments();
        url = bundle.getString("webadress");
        fromWeb = bundle.getString("fromWeb");
        id = bundle.getString("id");
        size = bundle.getLong("size");
        extension = bundle.getString("extension");
        title = bundle.getString("title");
        title = "";
        // The save-as field starts with a generated name, so startDownload uses it unless the user
        // edits or clears it.
        webAddressField.setText(url);
        saveAsField.setText(AppUtils.newFileName());
        if (webAddressField.getText() != null) {
            if (url.isEmpty() && !webAddressField.getText().toString().isEmpty()) {
                url = webAddressField.getText().toString();
            }
        }
        // The format label shows the URL's extension; in webview mode a size above 10 replaces it
        // with AppUtils.formatSize(size).
        formatView.setText(UrlHelper.extensionFromUrl(url));
        // fromWeb must be non-null here, since equals is called on it.
        if (fromWeb.equals("webview")) {
            headerView.setText(getResources().getString(R.string.dialog_title));
            dirButton.setVisibility(View.GONE);
            streamButton.setVisibility(View.GONE);
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dirDownloadView.setText(dir.toString());
            } catch (Exception x) {
            }
            dirDownloadView.setVisibility(View.VISIBLE);

            if (size > 10) {
                formatView.setText(AppUtils.formatSize(size));
            }
        } else if (fromWeb.equals("addnewdownload")) {
            headerView.setText(getResources().getString(R.string.dialog_title3));
            copyButton.setVisibility(View.GONE);
            pasteButton.setVisibility(View.VISIBLE);
            streamButton.setVisibility(View.GONE);
            dirButton.setVisibility(View.VISIBLE);
            // id is appended to the title text, here and in the last branch; a null id would show
            // as the text null.
            headerView.setText(headerView.getText().toString() + id);
        } else {
            headerView.setText(getResources().getString(R.string.dialog_title));
            copyButton.setVisibility(View.VISIBLE);
            pasteButton.setVisibility(View.GONE);
            streamButton.setVisibility(View.VISIBLE);
            dirButton.setVisibility(View.VISIBLE);
            headerView.setText(headerView.getText().toString() + id);
        }
        //////////////////////////////////////////////////////////////////////////////////////
        //init Ads
        //////////////////////////////////////////////////////////////////////////////////////
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            //admob
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                // Same shared counter as in SearchDialogFragment: each opening below attemptLimit
                // adds one, and at the limit a loaded ad is shown and the count reset to 0;
                // otherwise a load starts and the count stays at the limit.
                if (MainActivity.adMobInterstitial.isLoaded()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.adMobInterstitial.show();
                } else {
                    MainActivity.loadInterstitialAd();
                }
            } else {
                MainActivity.attemptCount = MainActivity.attemptCount + 1;
            }
            ///////////////////////////////////////////////////////////////////////////////////////////////
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            //startapp
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.startAppAd.isReady()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.startAppAd.showAd();
                } else {
                    MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                }
            } else {
                MainActivity.attemptCount = MainActivity.attemptCount + 1;
            }
            ///////////////////////////////////////////////////////////////////////////////////////////////
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            //facebook
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.facebookInterstitial.isAdLoaded()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.facebookInterstitial.show();
                } else {
                    MainActivity.facebookInterstitial.loadAd();
                }
            } else {
                MainActivity.attemptCount = MainActivity.attemptCount + 1;
            }
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////


        //Get folder name
        folderName = getResources().getString(R.string.foldername);

        // This label shows until the write permission runnable below replaces it with the resolved
        // folder.
        dirButton.setText(getResources().getString(R.string.dialog_subtitle2));

        // prefs and folderName must be set before the permission request below, since its runnable
        // calls resolveSaveDir, which reads both.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);

        //Setup permission request
        Runnable writePermission = new Runnable() {
            @Override
            public void run() {
                dirButton.setText(resolveSaveDir());
            }
        };
        // This request stays in permissionRequest until a button stores a newer one, so a
        // permission result is always handed to the latest request.
        permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermission, requestCode);
        //request write external storage permission
        permissionRequest.request(getActivity());

        /////////////////////////////////////////////////////////////
        // Listeners
        /////////////////////////////////////////////////////////////
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(getActivity(), webAddressField.getText().toString());
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Handle paste here
                webAddressField.setText(AppUtils.getClipboardText(getActivity()));
            }
        });

        // Opening the picker needs storage permission, so it gets its own request, which replaces
        // the stored one.
        dirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Dir picker needs write external storage and read
                Runnable dirPicker = new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryPicker();
                    }
                };
                //request write external storage permission
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, dirPicker, requestCode);
                permissionRequest.request(getActivity());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        streamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays url in the app's videoPlayer activity, passed as the "vid" extra; if
                // starting it throws, AppUtils.openVideo opens the URL instead. useSavedPath
                // switches playback to savePath.
                Runnable startStream = new Runnable() {
                    @Override
                    public void run() {
                        if (!useSavedPath) {
                            try {
                                Intent intent = new Intent(getActivity(), videoPlayer.class);
                                intent.putExtra("vid", url);
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                //Use simple player
                                AppUtils.openVideo(url, getActivity());
                            }
                        } else {
                            AppUtils.openVideo(savePath, getActivity());
                        }
                    }
                };
                //request write external storage permission
                permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, startStream, requestCode);
                permissionRequest.request(getActivity());
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link in non-empty field text overrides url, so an edited address is the one
                // downloaded. It must still contain an extractable URL.
                if (webAddressField.getText() != null) {
                    if (!webAddressField.getText().toString().isEmpty()) {
                        url = UrlHelper.extractUrl(webAddressField.getText().toString());
                    }
                }
                // Both checks are needed: url can be non-empty text from which extractUrl finds no
                // URL.
                if (url.isEmpty() || UrlHelper.extractUrl(url).isEmpty()) {
                    Toast.makeText(getActivity(), "Please Add URL to Start Download!", Toast.LENGTH_SHORT).show();
                } else {
                    Runnable startDownload = new Runnable() {
                        @Override
                        public void run() {
                            // startDownload reports its own failures by toast, so the dialog
                            // closes either way.
                            startDownload();
                            getDialog().dismiss();
                        }
                    };
                    //request write external storage permission
                    permissionRequest = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, startDownload, requestCode);
                    permissionRequest.request(getActivity());
                }


            }
        });
        ///////////////////////////////////////////////////////////////////////////////////////////////

        return rootView;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full-width window with height fitted to the content.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            try {
                dialog.getWindow().setLayout(width, height);
            } catch (Exception e) {
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int resultRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(resultRequestCode, permissions, grantResults);
        switch (resultRequestCode) {
            // case requestCode compiles because the field is a final int set from a constant. Only
            // the first grant result is checked, since each request asks for one permission; other
            // codes are ignored.
            case requestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.onGranted(getActivity());
                } else {
                    permissionRequest.onDenied(getActivity());
                }
                break;
        }
    }
}
