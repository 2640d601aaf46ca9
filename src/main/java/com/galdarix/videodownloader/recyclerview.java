/*
 * Lists the video, audio, image and PDF files in one storage folder, newest first, in a
 * RecyclerView with a live name filter, and lets the user pick that folder through a directory
 * chooser. The folder path is kept in SharedPreferences under the pref_dir key. getDirectory reads
 * that path, or falls back to a default folder on external storage and saves it. onCreate hands
 * the list loading to a PermissionRequest for storage write access, and a later grant restarts the
 * activity after 500 ms. Chooser results come back in onActivityResult by request code, and each
 * successful one ends in refreshList.
 */
package com.galdarix.videodownloader;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import utils.AppUtils;
import utils.PermissionRequest;
import ads.AdBannerLoader;
import ads.FacebookAdConfig;
import ads.StartAppConfig;

/**
 * Serves as the listener for its own SearchView and as a DirectoryChangeListener, so other code
 * can call onDirectoryChanged to force a reload.
 */
public class recyclerview extends AppCompatActivity implements SearchView.OnQueryTextListener, DirectoryChangeListener {


    public String folderName = "";
    /**
     * Static source path for a move, read only in onActivityResult for moveRequestCode results;
     * this class never assigns it, and while it is empty a move result only shows the failure
     * toast.
     */
    public static String sourcePath = "";
    /**
     * Request code for a chooser that picks a move destination, kept apart from dirRequestCode
     * (8729) so onActivityResult can tell the two chooser results apart.
     */
    static int moveRequestCode = 234;
    Button dirButton;
    SharedPreferences prefs;
    PermissionRequest permissionHelper;

    /**
     * Full, unfiltered file list; search results are built as new lists from it, so clearing the
     * query restores every entry.
     */
    public ArrayList<VideoItem> files = new ArrayList<>();
    private RecyclerView recyclerView;

    final int storagePermissionRequest = 123;
    final int dirRequestCode = 8729;

    /**
     * Rebuilds the list from the current folder, for example after another component has moved or
     * deleted a file.
     */
    @Override
    public void onDirectoryChanged() {

        refreshList();
    }

    /**
     * Scans the folder from getDirectory, adds each matching file as a VideoItem, sorts them by
     * modification time and binds a fresh adapter to the recycler. When listFiles returns null
     * (folder missing or unreadable), no adapter is set and the recycler keeps whatever it showed
     * before.
     */
    void populateList(ArrayList<VideoItem> container, RecyclerView recycler) {
        File dir = new File(getDirectory());
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                // Only the video test is paired with the not-a-directory check; audio, image and
                // PDF paths are accepted on the AppUtils test alone.
                if ((!f.isDirectory() && AppUtils.isVideo(f.getAbsolutePath())) || AppUtils.isAudio(f.getAbsolutePath()) ||
                        AppUtils.isImage(f.getAbsolutePath()) || AppUtils.isPdf(f.getAbsolutePath())) {
                    container.add(new VideoItem(f.getAbsolutePath(), f.getName(), f.lastModified()));


                }

            }

            // Newest files first
            Collections.sort(container, new Comparator<VideoItem>() {
                public int compareByDateDesc(VideoItem m1, VideoItem m2) {
                    // Comparing m2 to m1 reverses the natural order: items modified at 200 and 100
                    // come out as 200, then 100.
                    return m2.getModified().compareTo(m1.getModified());
                }

                @Override
                public int compare(final VideoItem lhs, VideoItem rhs) {
                    return compareByDateDesc(lhs, rhs);
                }
            });


            // A new adapter replaces whatever was bound, including a filtered one left by
            // onQueryTextChange.
            RecyclerView.Adapter adapter = new VideoListAdapter(this, container);
            recycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing first keeps repeated reloads from duplicating entries, since populateList only
     * appends.
     */
    public void refreshList() {
        files.clear();
        populateList(files, recyclerView);

    }

    /**
     * Starts the chooser with the foldername string as the suggested new-folder name, allowing
     * read-only folders and an editable name; the chosen path comes back in onActivityResult under
     * dirRequestCode.
     */
    void openDirectoryChooser() {
        Intent intent = new Intent(this, DirectoryChooserActivity.class);

        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(getResources().getString(R.string.foldername)).allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true).build();

        intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

        startActivityForResult(intent, dirRequestCode);
    }

    /**
     * "DEFAULT" is the marker for no saved folder. Either branch tries to create the folder if
     * absent, and the path is returned whether or not mkdir succeeds; mkdir makes only the last
     * path segment.
     */
    String getDirectory() {
        String dir = "";
        if (!prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").
                equals("DEFAULT")) {
            dir = prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            boolean isDirectoryCreated = new File(dir).exists();
            if (!isDirectoryCreated) {
                new File(dir).mkdir();
            }
        } else {
            // The default is the external storage root plus the foldername string. Saving it means
            // the next call takes the first branch.
            dir = Environment.getExternalStorageDirectory() + File.separator + getResources().getString
                    (R.string.foldername);
            boolean isDirectoryCreated = new File(dir).exists();
            if (!isDirectoryCreated) {
                new File(dir).mkdir();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), dir);
            editor.apply();
        }
        return dir;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == moveRequestCode) {

            // A move needs both a source path and a returned intent. Without them, or when
            // moveFile throws IOException, control falls through to the failure toast below.
            if (!sourcePath.isEmpty() && data != null) {

                File sourceFile = new File(sourcePath);
                String destinationPath = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                File destination = new File(destinationPath);
                try {
                    AppUtils.moveFile(sourceFile, destination, true);
                    refreshList();
                    Toast.makeText(this, "Moved Successful.", Toast.LENGTH_SHORT).show();
                    // After a move, AppUtils is told that the old path was removed and the
                    // destination was added.
                    AppUtils.notifyFileRemoved(sourceFile, this);
                    AppUtils.notifyFileAdded(destination,this);

                    // Returning here skips the failure toast that follows the if block.
                    return;
                } catch (IOException e) {

                }
            }
            Toast.makeText(getApplicationContext(), "Sorry we can't move file. try Other file!",
                    Toast.LENGTH_LONG).show();
        } else if (requestCode == dirRequestCode && data != null) {
            // This local preferences object opens the same pref_appname file as the prefs field,
            // so getDirectory reads the newly saved folder during the refreshList call below.
            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string
                    .pref_appname), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir),
                    data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
            editor.apply();
            dirButton.setText(data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));

            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Fullscreen is requested before setContentView. Any failure here is swallowed, so the
            // screen still loads without it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.getStackTrace();
        }
        setContentView(R.layout.recyclerview);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_files));
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // The ads string picks the banner source: "1" is the AdBannerLoader banner, "2" the
        // StartApp banner, "3" the Facebook banner. Any other value shows no ad.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {

                Random random = new Random();
                // nextInt(2) returns 0 or 1, a coin flip between the default banner and the
                // width-dependent sizing path.
                int rnd = random.nextInt(2);

                switch (rnd) {
                    case 0:
                        AdBannerLoader.loadBanner(recyclerview.this, (LinearLayout)
                                recyclerview.this.findViewById(R.id.unitads));
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int widthPixels = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // The screen width is converted to dp, and a 70 dp margin is taken
                            // off. A 360 dp screen leaves 290, which is at least 280, so it gets
                            // the 280x150 size; a 320 dp screen leaves 250 and gets the default
                            // banner.
                            if (AppUtils.pxToDp(widthPixels, this) - 70 >= 280) {
                                AdBannerLoader.loadBanner(recyclerview.this, (LinearLayout) recyclerview.this
                                                .findViewById(R.id.unitads),
                                        new AdSize(280, 150));

                            } else {
                                AdBannerLoader.loadBanner(recyclerview.this, (LinearLayout)
                                        findViewById(R.id.unitads));

                            }
                        } else {
                            AdBannerLoader.loadBanner(recyclerview.this, (LinearLayout)
                                    findViewById(R.id.unitads));
                        }
                        break;
                }
            } catch (Exception e) {
                // If the chosen branch throws, the default banner is tried once more before giving
                // up.
                try {
                    AdBannerLoader.loadBanner(recyclerview.this, (LinearLayout)
                            findViewById(R.id.unitads));
                } catch (Exception f) {
                    f.getStackTrace();
                }
            }

        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(recyclerview.this, StartAppConfig.appId,
                        true);
                ((LinearLayout) findViewById(R.id.unitads)).addView(new Banner(recyclerview
                        .this));

            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.unitads);
                com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, FacebookAdConfig.placementId,
                        com.facebook.ads.AdSize.BANNER_320_50);

                adContainer.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Each click builds a new PermissionRequest that opens the chooser once write access is
        // held. This replaces the field, so a denial is reported through the latest helper.
        dirButton = (Button) findViewById(R.id.btndir);
        dirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Runnable openChooser = new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryChooser();
                    }
                };
                permissionHelper = new PermissionRequest(permissions, openChooser, storagePermissionRequest);
                permissionHelper.request(recyclerview.this);

            }
        });
        // prefs and recyclerView are both used by the showDirectory runnable, so they are assigned
        // before the permission request at the end of onCreate receives it.
        prefs = getSharedPreferences(getResources().getString(R.string.pref_appname), MODE_PRIVATE);
        folderName = getResources().getString(R.string.foldername);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager
                (this);
        recyclerView.setLayoutManager(layoutManager);

        // Shows the resolved folder on the button and loads the list. It runs only through the
        // PermissionRequest below.
        Runnable showDirectory = new Runnable() {
            @Override
            public void run() {
                dirButton.setText(getDirectory());
                refreshList();
            }
        };
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionHelper = new PermissionRequest(permissions, showDirectory, storagePermissionRequest);
        permissionHelper.request(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_recycler, menu);
        // The search action view sends each query change to onQueryTextChange on this activity.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Matches case-insensitively on the file name, in the newest-first order of files; "MP4"
        // keeps "clip.mp4". An empty query matches every file, since every string contains "".
        ArrayList<VideoItem> list = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getName().toLowerCase().contains(s.toLowerCase())) {
                list.add(files.get(i));
            }

        }
        RecyclerView.Adapter adapter = new VideoListAdapter(this, list);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting adds nothing, because filtering already happens on every text change.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only the first result is checked, because both requests in this class ask for the
            // single write permission.
            case storagePermissionRequest: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Restart the activity so the list is loaded with the granted permission
                    Handler handler = new Handler();
                    // After 500 ms the activity finishes and restarts with its own intent, so
                    // onCreate runs again with the permission held and loads the list.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            startActivity(getIntent());
                        }
                    }, 500);
                } else {
                    Handler handler = new Handler();
                    // On denial, the latest PermissionRequest handles the response after the same
                    // 500 ms delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            permissionHelper.onDenied(recyclerview.this);
                        }
                    }, 500);

                }

            }

        }
    }

    /**
     * Resuming does not rescan the folder; the list changes only through refreshList and its
     * callers.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
