/*
 * Runs the settings screen: it loads the preference layout and binds each item to its action. It
 * keeps the download folder and two notification switches in the app's private SharedPreferences.
 * On creation it asks for storage write permission through PermissionRequest, passing a runnable
 * that shows the current folder. The folder item repeats the request with a runnable that opens a
 * directory chooser, and the pick comes back in onActivityResult. The permission answer arrives in
 * onRequestPermissionsResult, matched by storagePermissionCode, and getSaveDirectory relies on
 * prefs and folderName being set first.
 */
package com.galdarix.videodownloader;

import utils.AppUtils;
import utils.PermissionRequest;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.Toast;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class SettingsFragment extends PreferenceFragmentCompat {
    String folderName;
    SharedPreferences prefs;
    /**
     * These are filled from the preference layout by key in onCreatePreferences and are null until
     * then.
     */
    Preference rateUsPref,
            shareAppPref,
            moreAppsPref,
            pathPref,
            contactPref;
    /**
     * Replaced each time the folder item is clicked, so it holds the latest request.
     */
    PermissionRequest permissionHelper;

    private String savedPath;
    /**
     * Request code for the directory chooser, compared in onActivityResult.
     */
    int directoryRequestCode = 198;
    /**
     * Must be final because it serves as a case label in onRequestPermissionsResult, which needs a
     * compile-time constant.
     */
    final int storagePermissionCode = 1920;

    /**
     * The chooser offers a new folder named after R.string.foldername, lets the user rename it and
     * allows read-only folders. The pick returns to onActivityResult under directoryRequestCode.
     */
    void openDirectoryChooser(){
        final Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(getResources().getString(R.string.foldername)).allowReadOnlyDirectory(true).allowNewDirectoryNameModification(true).build();

        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, directoryRequestCode);
    }

    /**
     * Returns the download folder, making it if it is missing. The stored value DEFAULT, also read
     * when nothing is stored, means no folder has been chosen.
     */
    String getSaveDirectory(){
        String res;
        if (prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {

            // For a folderName of X, this is the external storage root followed by /X. mkdir makes
            // only that last folder.
            res = Environment.getExternalStorageDirectory() + File.separator + folderName;

            if (!new File(res).exists()) new File(res).mkdir();

            /* save the defualt path to Preference */
            try {

                // Saving the built path makes later calls take the else branch. If saving throws,
                // the path is still returned, just not stored.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getResources().getString(R.string.pref_dir), res);
                editor.apply();

                return res;

            } catch (Exception q) {
                q.getStackTrace();
                return res;
            }

        } else {
            res = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            // A stored folder that has been deleted is made again, as a single level.
            if (!new File(res).exists())
                new File(res).mkdir();

            return res;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a selected folder is stored. Any other result code, such as a cancelled chooser,
        // leaves the setting as it was.
        if (requestCode == directoryRequestCode){
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED){
                // This is the same preferences file as the prefs field, opened in private mode.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE).edit();
                editor.putString(getResources().getString(R.string.pref_dir), data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
                editor.apply();

                // The summary shows the picked path directly; if the folder is missing,
                // getSaveDirectory makes it later.
                pathPref.setSummary(data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
            }
        }

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);

        // These keys must match the keys in R.xml.preference, or findPreference returns null and
        // the listener calls below throw.
        rateUsPref    = findPreference("rateus");
        shareAppPref  = findPreference("sharethisapp");
        moreAppsPref  = findPreference("moreapp");
        pathPref      = findPreference("path");
        contactPref   = findPreference("contactme");

        // prefs and folderName are set here, before the permission request, because setPath calls
        // getSaveDirectory, which reads both.
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        folderName = getResources().getString(R.string.foldername);


        /*set save directory */
        final Runnable setPath = new Runnable() {
            @Override
            public void run() {
                pathPref.setSummary(getSaveDirectory());
            }
        };

        // setPath is handed over with storagePermissionCode, the code onRequestPermissionsResult
        // looks for.
        permissionHelper = new PermissionRequest(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                setPath, storagePermissionCode);
        permissionHelper.request(getActivity());

        final SwitchPreferenceCompat notificationPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_notification));
        // A switch that was never saved starts on.
        notificationPref.setChecked(prefs.getBoolean(getString(R.string.pref_notification), true));
        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the switch take the new value. That value is written under
                // the same key that setChecked reads.
                boolean newbool = (boolean) newValue;
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE).edit();
                editor.putBoolean(getResources().getString(R.string.pref_notification), newbool);
                editor.apply();

                return true;
            }
        });

        final SwitchPreferenceCompat notificationdownloaderPref = (SwitchPreferenceCompat) findPreference(getResources().getString(R.string.pref_notificationdownloader));
        // Follows the same pattern as the notification switch, under its own key, and is also on
        // by default.
        notificationdownloaderPref.setChecked(prefs.getBoolean(getString(R.string.pref_notificationdownloader), true));
        notificationdownloaderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean newbool = (boolean) newValue;
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE).edit();
                editor.putBoolean(getResources().getString(R.string.pref_notificationdownloader), newbool);
                editor.apply();

                return true;
            }
        });


        pathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Runnable showChooser = new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryChooser();
                    }
                };

                // A fresh request is made on each click, so its runnable opens the chooser instead
                // of refreshing the path.
                permissionHelper = new PermissionRequest(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        showChooser, storagePermissionCode);
                permissionHelper.request(getActivity());

                return true;
            }
        });

        rateUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                try {
                    // The market: link opens a store app. With none installed, the
                    // ActivityNotFoundException leads to the web address of the same page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }

                return true;
            }
        });

        shareAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The shared text ends with the store web link built from this app's package name.
                String text = "best downloader for #androidapps #twitter \n https://play.google.com/store/apps/details?id=" + getActivity().getPackageName() + " \n";

                AppUtils.shareText(text, getActivity());

                return true;
            }
        });

        moreAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // R.string.dev_acc is the publisher name searched for, with the same web
                    // fallback as the rate-us item.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getResources().getString(R.string.dev_acc))));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + getResources().getString(R.string.dev_acc))));
                }
                return true;
            }
        });

        contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent2 = new Intent(Intent.ACTION_SENDTO);
                    // The subject is the package name, encoded for use in the URI. ACTION_SENDTO
                    // with a mailto URI is aimed at mail apps, and any failure is swallowed.
                    intent2.setData(Uri.parse("mailto:contact@developer.example?subject=" + Uri.encode(getActivity().getPackageName())));
                    startActivity(intent2);

                } catch (Exception x) {
                }

                return true;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case storagePermissionCode: {
                // Only the first result is checked, since the request holds one permission. An
                // empty array, seen when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, the activity's own intent is started again, which opens a new
                    // copy of the screen; this activity is not finished here.
                    getActivity().startActivity(getActivity().getIntent());
                } else {
                    Toast.makeText(getActivity(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
