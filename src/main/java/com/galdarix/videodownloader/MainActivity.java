/*
 * A browser screen that watches the pages a user visits for video addresses and opens download
 * dialogs for them. Addresses arrive three ways: the WebView client intercepts navigations, the
 * download listener catches file responses, and page scripts call the JavaScript bridge methods,
 * which post to videoHandler on the main thread. handleDetectedVideos either shows a download
 * dialog at once or fetches the page source in PageTask, which scans it for quoted .mp4 links and
 * falls back to PlaylistTask for an .m3u8 playlist. Dialogs found while the activity is stopped
 * are deferred through static flags and shown again in onResume. Ad providers are chosen at
 * startup by the "ads" string resource.
 */
package com.galdarix.videodownloader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import utils.AppUtils;
import utils.UrlHelper;
import app.webbridge.AdScriptUrl;
import app.webbridge.VideoSourceBridge;
import ads.AdBannerLoader;
import ads.FacebookAdConfig;
import ads.StartAppConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

@SuppressLint("AddJavascriptInterface")
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by the first back press that cannot go back in history; a second press within 2000 ms
     * exits, then a delayed runnable clears it.
     */
    boolean backPressedOnce = false;
    /**
     * lastVideoUrl and lastPageUrl hold the most recently handled video and page, so repeated
     * reports of the same address do not reopen dialogs; pageSource keeps the last body fetched by
     * either background task.
     */
    String lastVideoUrl = "", lastPageUrl = "", pageSource;

    FirebaseAnalytics analytics;

    /**
     * Detected videos with the newest first; handleDetectedVideos only ever reads index 0.
     */
    ArrayList<VideoEntry> detectedVideos = new ArrayList<>();

    DrawerLayout drawerLayout;
    EditText urlInput;
    private String inputUrl;
    private String pageUrl;
    /**
     * Static so the static loadInterstitialAd and the back handler reach the instances built in
     * onCreate; only the one matching the ads resource is ever created, and the others stay null.
     */
    static StartAppAd startAppAd;
    static InterstitialAd facebookInterstitial;
    static com.google.android.gms.ads.InterstitialAd adMobInterstitial;

    LinearLayout browserBar, guideLayout;
    ProgressDialog loadingDialog;
    ImageButton backButton, homeButton, forwardButton, exitButton;
    Button clearButton;

    public static ArrayList<Long> downloadIds = new ArrayList<>();
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Quoted .mp4 addresses found in the last page source by PageTask; passed to
     * SearchDialogFragment under the key "try".
     */
    ArrayList<String> mp4Links = new ArrayList<>();
    /**
     * Acts as a 0/1 flag, so each page gets at most one extra fetch with a desktop user agent when
     * the mobile fetch yields no .mp4 link.
     */
    int desktopRetried = 0;
    /**
     * Playlist address kept from the last non-direct detection; PlaylistTask fetches it and
     * resolves relative entries against it.
     */
    String pendingM3u8Url = "";
    /**
     * Both start at 5, and each increment runs only when the two differ, so with these starting
     * values the count stays at 5.
     */
    static int attemptCount = 5;
    static int attemptLimit = attemptCount;
    /**
     * Source file path read by onActivityResult; it must be non-empty there or the move is refused
     * with a toast.
     */
    public static String pendingMovePath = "";
    /**
     * True between onStart and onStop; the background tasks read it to decide whether a dialog can
     * be shown now or must wait for onResume via the two pending flags.
     */
    static boolean isActive = false;
    static boolean pendingDownloadDialog = false, pendingInfoDialog = false;
    /**
     * Created while the activity is being built on the main thread, so messages posted from bridge
     * worker threads are handled on the UI thread, where dialogs may be shown.
     */
    Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What code 1 carries an ArrayList of VideoEntry; onVSI and onVSSI send it through
            // obtainMessage.
            if (msg.what == 1) {
                handleDetectedVideos((ArrayList<VideoEntry>) msg.obj);
            }
        }
    };

    /**
     * Makes the WebView visible, hides the guide, and configures settings, bridges, download
     * listener and clients on every call before loading the URL; the home and browse actions reuse
     * it with about:blank.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public void loadPage(String url) {
        webView.setVisibility(View.VISIBLE);
        browserBar.setVisibility(View.VISIBLE);
        guideLayout.setVisibility(View.GONE);
        // On API 17 and below the default user agent is replaced by a fixed mobile browser string.
        if (Build.VERSION.SDK_INT <= 17) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LPX13D) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.102 Mobile Safari/537.36");
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Caching is turned off both for HTTP and the app cache, so each visit fetches fresh page
        // content for detection.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= 17) { // older versions let page scripts reach every public method
            webView.addJavascriptInterface(this, "set");
            webView.addJavascriptInterface(new VideoSourceBridge(this, videoHandler), "bridge");
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.requestFocus(View.FOCUS_DOWN);
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
        // Responses that the WebView would download instead of render open the download dialog,
        // tagged "webview" and carrying the server's content length.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String ext = "";
                // The extension comes from the MIME type; when UrlHelper cannot map it, an empty
                // extension is passed on.
                if (UrlHelper.getExtension(mimetype) != null)
                    ext = UrlHelper.getExtension(mimetype);
                else {
                    ext = "";
                }

                showDownloadDialog(url, "webview", contentLength, ext, "");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();
            }

            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // Back and forward icons are dimmed to 0.7 alpha when there is no history in that
                // direction and return to full opacity when there is.
                if (webView.canGoBack()) {
                    backButton.setAlpha(1f);
                } else {
                    backButton.setAlpha(0.7f);

                }
                if (webView.canGoForward()) {
                    forwardButton.setAlpha(1f);
                } else {
                    forwardButton.setAlpha(0.7f);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

            }

            // This overload is used on API 21 and above; the String overload below holds the same
            // logic for older versions, so both must be changed together.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);
                // Links using the intent: scheme are swallowed and the page stays where it is.
                if (request.getUrl().toString().startsWith("intent:")) {
                    return true;
                }
                // A direct video address is put at the front of the detected list and handled
                // instead of loaded, so the WebView never navigates to the raw file.
                if (AppUtils.isVideoUrl(request.getUrl().toString()) && !request.getUrl().toString().contains("youtube.com") && !request.getUrl().toString().contains("googlevideo.com")) {
                    detectedVideos.add(0, new VideoEntry(request.getUrl().toString(), view.getTitle() != null ? view.getTitle() : "Unknown", ""));
                    handleDetectedVideos(detectedVideos);
                    return true;
                } else if (request.getUrl().toString().contains("youtube.com") || request.getUrl().toString().contains("googlevideo.com")) {
                    // Requests for those two hosts replace the page with a static notice rather
                    // than loading it.
                    view.loadData("<html><head><title>We Don't Support Download From Youtube</title><body><h1>We Don't Support Download From Youtube</h1><p>We are sorry to inform you that youtube not supported due privacy policy and also Google play agreements \n try other websites and be happy . :)</p></body></head></html>", "text/html", "UTF-8");
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page that finishes loading on a video address is treated as a detection as
                // well, covering loads that never went through shouldOverrideUrlLoading such as
                // the first loadUrl.
                if (AppUtils.isVideoUrl(url) && !url.contains("youtube.com") && !url.contains("googlevideo.com")) {
                    detectedVideos.add(0, new VideoEntry(url, view.getTitle() != null ? view.getTitle() : "Unknown", ""));
                    handleDetectedVideos(detectedVideos);
                }

                // Runs after every finished page, including about:blank, loading the address
                // supplied by AdScriptUrl into the same view.
                view.loadUrl(AdScriptUrl.getUrl());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Keeps the address bar in step with the real navigation, including redirects the
                // page makes itself.
                urlInput.setText(url);

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent:")) {
                    return true;
                }
                if (AppUtils.isVideoUrl(url) && !url.contains("youtube.com") && !url.contains("googlevideo.com")) {
                    detectedVideos.add(0, new VideoEntry(url, view.getTitle() != null ? view.getTitle() : "Unknown", ""));
                    handleDetectedVideos(detectedVideos);
                    return true;
                } else if (url.contains("youtube.com") || url.contains("googlevideo.com")) {
                    view.loadData("<html><head><title>We Don't Support Download From Youtube</title><body><h1>We Don't Support Download From Youtube</h1><p>We are sorry to inform you that youtube not supported due privacy policy and also Google play agreements \n try other websites and be happy . :)</p></body></head></html>", "text/html", "UTF-8");
                    return true;
                } else {
                    return false;
                }
            }
        });

        webView.loadUrl(url);
    }

    /**
     * Requests a new AdMob interstitial; adMobInterstitial is only created when the ads resource
     * is "1", so this must only be called in that mode.
     */
    static void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adMobInterstitial.loadAd(adRequest);
    }

    /**
     * Opens VideoInfoDialogFragment with the address, source tag, size, extension and title in its
     * arguments, all under the tag "fragment_downloader".
     */
    void showDownloadDialog(String url, String fromWeb, Long size, String extension, String title) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("fragment_downloader");
        // Nothing is shown for an empty address, except for the add-new-download menu action when
        // no downloader dialog is open yet; for example url "" with fromWeb "addnewdownload" and
        // prev null makes the condition false and the dialog opens empty.
        if (url.isEmpty() && !(fromWeb.equals("addnewdownload") && prev == null)) {

        } else {
            FragmentManager fm = getSupportFragmentManager();
            VideoInfoDialogFragment videoInfoDialogFragment = new VideoInfoDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("webadress", url);
            bundle.putString("id", "");
            bundle.putString("fromWeb", fromWeb);
            bundle.putLong("size", size);
            bundle.putString("extension", extension);
            bundle.putString("title", title);
            videoInfoDialogFragment.setArguments(bundle);
            // show can throw after the activity state is saved; a second try follows an empty
            // commitAllowingStateLoss, and if that also fails a toast is shown instead.
            try {
                videoInfoDialogFragment.show(fm, "fragment_downloader");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    videoInfoDialogFragment.show(fm, "fragment_downloader");
                } catch (Exception ex) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Remembers the requested address in pageUrl for the desktop retry, then starts PageTask with
     * the address, HTTP method and user agent.
     */
    public void fetchVideoPage(String url, String method, String userAgent) {
        pageUrl = url;
        // For Vimeo the last path segment without its query is taken as the video id and the
        // embeddable player page is fetched instead, e.g. a path ending in /12345?x=1 yields the
        // player page for 12345.
        if (url.contains("vimeo.com")) {
            String link = AppUtils.findFirst(url, "(((?!/).)+)$");
            url = "https://player.vimeo.com/video/" + (link.contains("?") ? link.split("\\?")[0] : link) + "?title=0&byline=0&portrait=0";
        }
        new PageTask().execute(url, method, userAgent);
    }

    /**
     * Works on the first entry only and ignores it when it is empty or equal to the last handled
     * video.
     */
    void handleDetectedVideos(ArrayList<VideoEntry> list) {
        if (!lastVideoUrl.equals(list.get(0).getUrl()) && !list.get(0).getUrl().isEmpty()) {
            // A direct video address opens the download dialog at once with size 1 and the entry's
            // title; it also clears any remembered playlist.
            if (AppUtils.isVideoUrl(list.get(0).getUrl())) {
                lastVideoUrl = list.get(0).getUrl();
                pendingM3u8Url = "";
                if (attemptCount != attemptLimit)
                    attemptCount++;
                showDownloadDialog(lastVideoUrl, "", 1L, "", list.get(0).getTitle());
            } else {
                // Any other address is treated as a page: its source is fetched unless that page
                // was the last one fetched, and an .m3u8 address is kept as the fallback for
                // PageTask.
                if (!lastPageUrl.equals(list.get(0).getPageUrl())) {
                    lastPageUrl = list.get(0).getPageUrl();
                    pendingM3u8Url = list.get(0).getUrl().contains(".m3u8") ? list.get(0).getUrl() : "";
                    // The loading dialog stays up until PageTask or PlaylistTask dismisses it or a
                    // dialog replaces it; errors while showing it skip the fetch silently.
                    try {
                        loadingDialog.setMessage("Loading ...");
                        loadingDialog.show();
                        fetchVideoPage(lastPageUrl, "get", UrlHelper.userAgent("mobile"));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Opens the MP4 search dialog; the found links are attached only when there are any, otherwise
     * the dialog starts without arguments.
     */
    void showMp4Dialog() {
        FragmentManager fm = getSupportFragmentManager();
        SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
        if (mp4Links.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("try", mp4Links);
            searchDialogFragment.setArguments(bundle);
        }
        try {
            searchDialogFragment.show(fm, "fragment_downloader");
        } catch (Exception e) {
            try {
                fm.beginTransaction().commitAllowingStateLoss();
                searchDialogFragment.show(fm, "fragment_downloader");
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "something going wrong. please try again!", Toast.LENGTH_LONG).show();
            }
        }
    }

    ArrayList<String> m3u8Links = new ArrayList<>();

    /**
     * Shows the playlist choice dialog from m3u8Links after dropping the loading dialog, or a
     * toast when nothing usable remains.
     */
    void showM3u8Dialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        m3u8Links.removeAll(Arrays.asList(null, ""));
        ArrayList<String> listTemp = new ArrayList<>();
        for (int i = 0; i < m3u8Links.size(); i++) {
            if (m3u8Links.get(i).toLowerCase().startsWith("http"))
                listTemp.add(m3u8Links.get(i));
        }
        m3u8Links = listTemp;
        if (m3u8Links.size() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            NewDownloadDialog urlDialog = new NewDownloadDialog();
            Bundle bundle = new Bundle();
            // NewDownloadDialog receives empty image and video lists, so only the playlist list
            // has content.
            bundle.putStringArrayList("imagelist", new ArrayList<String>());
            bundle.putStringArrayList("videolist", new ArrayList<String>());
            bundle.putStringArrayList("m3u8list", m3u8Links);
            bundle.putString("desc", "");
            urlDialog.setArguments(bundle);
            try {
                urlDialog.show(fm, "fragment_info");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    urlDialog.show(fm, "fragment_info");
                } catch (Exception ex) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code 34 with result code 1 means a target directory was chosen in "selected_dir";
     * the file at pendingMovePath is moved there and the media index is told about both the old
     * and the new file.
     */
    @Override
    public void onActivityResult(int requstCode, int resultCode, Intent data) {
        super.onActivityResult(requstCode, resultCode, data);
        if (requstCode == 34 && resultCode == 1) {
            if (!pendingMovePath.isEmpty()) {
                File fileFrom = new File(pendingMovePath);
                // Assumes data is present whenever the result code is 1.
                File fileTo = new File(data.getStringExtra("selected_dir"));
                try {
                    AppUtils.moveFile(fileFrom, fileTo, true);
                    Toast.makeText(this, "Moved Successful.", Toast.LENGTH_SHORT).show();
                    AppUtils.notifyFileRemoved(fileFrom, this);
                    AppUtils.notifyFileAdded(fileTo, this);
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Sorry we can't move file. try Other file!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Sorry we can't move file. try Other file!", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The open drawer is closed first; otherwise back walks WebView history, and when history is
     * empty a first press warns and a second press within two seconds leaves.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // With the StartApp provider ("2") each back press past the drawer is also reported to
            // its ad object.
            if (getResources().getString(R.string.ads).toLowerCase().equals("2"))
                startAppAd.onBackPressed();
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }
            try {
                if (webView.canGoBack())
                    webView.goBack();
                else {
                    this.backPressedOnce = true;
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            MainActivity.this.backPressedOnce = false;
                        }
                    }, 2000);
                }
            } catch (Exception e) {
                // getStackTrace only reads the trace, so the exception is ignored without being
                // logged.
                e.getStackTrace();
            }
        }
    }

    /**
     * Builds the screen: fullscreen window, toolbar, ad banner and interstitial for the configured
     * provider, browser bar buttons, first-run preferences, address bar handling, drawer, WebView,
     * an optional notification and any pending shared link.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } catch (Exception ex) {
            ex.getStackTrace();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        // Non-cancelable so the user cannot dismiss it while PageTask or PlaylistTask is still
        // working.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.unitads);
        // The ads string resource picks the provider: "1" uses AdBannerLoader and AdMob, "2"
        // StartApp, "3" Facebook Audience Network; any other value shows no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            AdBannerLoader.loadBanner(this, linearLayout);
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                StartAppSDK.init(this, StartAppConfig.appId, true);
                Banner startAppBanner = new Banner(this);
                linearLayout.addView(startAppBanner);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            AdView adView;
            try {
                adView = new AdView(this, FacebookAdConfig.placementId, AdSize.BANNER_320_50);
                linearLayout.addView(adView);
                adView.loadAd();
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }

        analytics = FirebaseAnalytics.getInstance(this);
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            adMobInterstitial.setAdUnitId(AdBannerLoader.interstitialId);
            // After each close the AdMob interstitial is reloaded, so a fresh ad is ready for the
            // next show.
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            startAppAd = new StartAppAd(this);
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            facebookInterstitial = new InterstitialAd(getApplicationContext(), FacebookAdConfig.interstitialId);
            facebookInterstitial.loadAd();
        }
        browserBar = (LinearLayout) findViewById(R.id.bar);
        backButton = (ImageButton) findViewById(R.id.browserback);
        homeButton = (ImageButton) findViewById(R.id.browserhome);
        forwardButton = (ImageButton) findViewById(R.id.browsernext);
        exitButton = (ImageButton) findViewById(R.id.barexit);
        backButton.setAlpha(0.7f);
        forwardButton.setAlpha(0.7f);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        // Home loads about:blank and shows the guide again, clearing the address bar.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage("about:blank");
                guideLayout.setVisibility(View.VISIBLE);
                urlInput.setText("");

            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        // Exit only hides the browser bar; the page keeps running, and the next loadPage shows the
        // bar again.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browserBar.setVisibility(View.GONE);

            }
        });
        guideLayout = (LinearLayout) findViewById(R.id.guide);
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.pref_appname), Context.MODE_PRIVATE);
        // Runs once per install: the key is set to false at the end, so later launches skip this
        // block.
        if (pref.getBoolean("isFistTime", true)) {
            String downloadDirName = getResources().getString(R.string.foldername);
            SharedPreferences.Editor editor = pref.edit();

            // On Android 6.0 and above the download folder is created under external storage and
            // saved as the download directory preference; on older versions no directory is stored
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    String externalStorageDirectory = Environment
                            .getExternalStorageDirectory()
                            + File.separator + downloadDirName;

                    if (!new File(externalStorageDirectory).exists()) {
                        new File(externalStorageDirectory).mkdir();
                    }

                    editor.putString(getResources().getString(R.string.pref_dir), externalStorageDirectory);
                } catch (Exception e) {
                    e.getMessage();

                }
            }

            editor.putBoolean("isFistTime", false);
            // First run turns the startup notification off and the downloader notification on.
            editor.putBoolean(getResources().getString(R.string.pref_notification), false);
            editor.putBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
            editor.apply();
        }

        urlInput = (EditText) toolbar.findViewById(R.id.myEditText);
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                inputUrl = textView.getText().toString();

                if (!AppUtils.findFirst(inputUrl, "((http(s)?://)?(.+?\\.)?[^\\s]+\\.[A-Za-z]{1,7}(/)?)").isEmpty()) {
                    if (!inputUrl.contains("http"))
                        inputUrl = "http://" + inputUrl;

                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else if (inputUrl.isEmpty()) {
                    return false;
                } else {
                    // Any other text becomes a Google search; spaces are kept out of the encoding
                    // and then replaced with '+', so "cat videos" becomes q=cat+videos.
                    inputUrl = "https://www.google.com/search?q=" + Uri.encode(inputUrl, " ").replaceAll(" ", "+");
                    urlInput.setText(inputUrl);
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                loadPage(inputUrl);
                // Returning false lets the editor run its default action after the page has been
                // started.
                return false;
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        progressBar = (ProgressBar) findViewById(R.id.sprogress);
        clearButton = (Button) findViewById(R.id.cleartext);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urlInput.setText("");
                // Clearing the text also stops any load in progress.
                try {
                    webView.stopLoading();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // The WebView is looked up only here, after the click listeners that use it, so loadPage
        // must not run before this line.
        webView = (WebView) findViewById(R.id.webView);

        // The notification preference defaults to true when it was never stored, but the first-run
        // block above stores false for it.
        if (pref.getBoolean(getResources().getString(R.string.pref_notification), true)) {
            try {
                AppUtils.showNotification(getResources().getString(R.string.app_name), "Click here to start download video!", R.mipmap.ic_launcher, this, MainActivity.class);

            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }
        try {

            // A link shared into the app is extracted, loaded and then cleared so it is opened
            // only once; onResume repeats this for links that arrive while the activity exists.
            if (!sharedFile.sharedText.isEmpty()) {
                loadPage(UrlHelper.extractUrl(sharedFile.sharedText));
                sharedFile.sharedText = "";
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The search button repeats the address bar logic, using the current text of the address
        // field.
        MenuItem searchItem = menu.findItem(R.id.searchButton);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                inputUrl = urlInput.getText().toString();
                if (!AppUtils.findFirst(inputUrl, "((http(s)?://)?(.+?\\.)?[^\\s]+\\.[A-Za-z]{1,7}(/)?)").isEmpty()) {
                    if (!inputUrl.contains("http"))
                        inputUrl = "http://" + inputUrl;
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } else if (inputUrl.isEmpty()) {
                    // Empty input still counts as handled but loads nothing.
                    return true;
                } else {
                    inputUrl = "https://www.google.com/search?q=" + Uri.encode(inputUrl, " ").replaceAll(" ", "+");
                    urlInput.setText(inputUrl);
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                loadPage(inputUrl);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Browse returns to the blank page with the guide, the same as the home button.
        if (id == R.id.browse) {
            loadPage("about:blank");
            guideLayout.setVisibility(View.VISIBLE);
            urlInput.setText("");

        } else if (id == R.id.addnewdownload) {
            // An empty address with the "addnewdownload" tag opens an empty download dialog,
            // unless one is already open.
            showDownloadDialog("", "addnewdownload", 1L, "", "");

        } else if (id == R.id.mp4searcher) {
            // The searcher opens without links, using its own tag so it does not collide with the
            // downloader dialog.
            FragmentManager fm = getSupportFragmentManager();
            SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
            try {
                searchDialogFragment.show(fm, "fragment_mp4Searcher");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    searchDialogFragment.show(fm, "fragment_mp4Searcher");
                } catch (Exception ex) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.queue) {
            Intent pageIntent=new Intent(this,queue.class);
            startActivity(pageIntent);
        } else if (id == R.id.myvideo) {
            Intent pageIntent=new Intent(this,recyclerview.class);
            startActivity(pageIntent);
        } else if (id == R.id.settings) {
            Intent pageIntent=new Intent(this,SettingsActivity.class);
            startActivity(pageIntent);
        } else if (id == R.id.rateus) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (id == R.id.sharethisapp) {
            AppUtils.shareText("best downloader for #androidapps #videodownloader \n https://play.google.com/store/apps/details?id=" + getPackageName() + " \n", MainActivity.this);
        } else if (id == R.id.moreapp) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getResources().getString(R.string.dev_acc))));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:" + getResources().getString(R.string.dev_acc))));
            }
        } else if (id == R.id.privacy) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("https://apps-privacy.example/privacy"));
                startActivity(intent);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (id == R.id.quit) {
            // finish followed by System.exit ends the whole process, not only this activity.
            this.finish();
            System.exit(0);
        } else if (id == R.id.feedback) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:feedback@mail.example?subject=" + Uri.encode(getPackageName())));
                startActivity(emailIntent);
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        }
        // Every selection closes the drawer, including ones that start another activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 112 concerns storage writing; a grant needs no action and a denial only
            // warns.
            case 112: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(getApplicationContext(), "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles shared links and shows any dialog deferred while the activity was stopped; isActive
     * has been set in onStart by now, so the check passes on a normal resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {

            if (!sharedFile.sharedText.isEmpty()) {
                loadPage(UrlHelper.extractUrl(sharedFile.sharedText));
                sharedFile.sharedText = "";
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        if (isActive) {
            // Each flag is cleared before its dialog is shown, so a dialog is shown only once per
            // deferral.
            if (pendingDownloadDialog) {
                pendingDownloadDialog = false;
                showMp4Dialog();
            }
            if (pendingInfoDialog) {
                pendingInfoDialog = false;
                showM3u8Dialog();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    /**
     * Fetches a page body in the background and, on the UI thread, looks for .mp4 links in it,
     * retrying once with a desktop user agent and falling back to the playlist.
     */
    class PageTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... payload) {
            // Lifts strict mode limits for this worker thread before network work.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection urlConnection = null;
            StringBuilder builder = new StringBuilder("");
            try {
                URL url = new URL(payload[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(payload[1].toUpperCase());
                urlConnection.setRequestProperty("User-Agent", payload[2]);
                urlConnection.setUseCaches(false);
                // setFollowRedirects is static and changes the default for every later
                // HttpURLConnection in the process.
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setFollowRedirects(true);
                int status = urlConnection.getResponseCode();
                boolean redirect = status != HttpURLConnection.HTTP_OK;
                // Only 302, 301 and 303 are followed by hand, once, with a 5500 ms connect and
                // read timeout and a desktop Chrome user agent; the Location value is resolved
                // against the current address so relative targets work.
                if (redirect && (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    url = new URL(url, newUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod(payload[1].toUpperCase());
                    urlConnection.setReadTimeout(11000 / 2);
                    urlConnection.setConnectTimeout(11000 / 2);
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    urlConnection.setUseCaches(false);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setFollowRedirects(true);
                }
                // A failed read returns "" at once, and the finally block still disconnects; any
                // earlier IOException is printed and the empty builder is returned, so failures
                // reach onPostExecute as an empty string.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();
                } catch (Exception e) {
                    return "";
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return builder.toString();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageSource = result;
            mp4Links.clear();
            // Matches quoted strings that begin with http and contain .mp4, after unescaping the
            // source, so escaped slashes in scripts are found too.
            mp4Links = AppUtils.findAll(AppUtils.unescape(pageSource),
                    "\"(http([^\"]+)\\.mp4([^\"]+)?)\"");
            // First empty result: retry the same page with a desktop user agent; desktopRetried
            // stays 1 until that second result comes back.
            if (desktopRetried == 0 && mp4Links.size() == 0) {
                desktopRetried = 1;
                fetchVideoPage(pageUrl, "get", UrlHelper.userAgent("Desktop"));
            } else {
                if (mp4Links.size() > 0) {
                    desktopRetried = 0;
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // While stopped the dialog is deferred to onResume by the static flag.
                    if (isActive) {
                        showMp4Dialog();
                    } else {
                        pendingDownloadDialog = true;
                    }
                } else {
                    desktopRetried = 0;
                    // No .mp4 link after both attempts: the remembered playlist is tried next, and
                    // the loading dialog stays up while it runs.
                    if (!pendingM3u8Url.isEmpty()) {
                        new PlaylistTask().execute(pendingM3u8Url, "get", "");
                    } else {
                        if (loadingDialog != null && loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Sorry to tell you that we are not able to find your Video. but you can try other URL. ", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Fetches a playlist or other resource, either by GET or by POST with payload[2] as body, and
     * on the UI thread turns the entries into full addresses for the playlist dialog.
     */
    private class PlaylistTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... payload) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection urlCon = null;
            StringBuilder builder = new StringBuilder("");
            try {
                URL url = new URL(payload[0]);
                urlCon = (HttpURLConnection) url.openConnection();
                urlCon.setRequestMethod(payload[1].toUpperCase());
                // Always sends the desktop Chrome user agent, ignoring payload[2], which is the
                // POST body here.
                urlCon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                urlCon.setUseCaches(false);
                urlCon.setInstanceFollowRedirects(true);
                urlCon.setFollowRedirects(true);
                int status = urlCon.getResponseCode();
                boolean redirect = status != HttpURLConnection.HTTP_OK;
                if (redirect && (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER)) {
                    String newUrl = urlCon.getHeaderField("Location");
                    urlCon.disconnect();
                    url = new URL(url, newUrl);
                    urlCon = (HttpURLConnection) url.openConnection();
                    urlCon.setRequestMethod(payload[1].toUpperCase());
                    urlCon.setReadTimeout(11000 / 2);
                    urlCon.setConnectTimeout(11000 / 2);
                    urlCon.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    urlCon.setUseCaches(false);
                    urlCon.setInstanceFollowRedirects(true);
                    urlCon.setFollowRedirects(true);
                }
                // POST writes payload[2] as the body and joins response lines without newlines;
                // GET keeps one line per entry, which playlist parsing relies on.
                if (payload[1].toLowerCase().equals("post")) {
                    try {
                        urlCon.setDoOutput(true);
                        DataOutputStream printout = new DataOutputStream(urlCon.getOutputStream());
                        printout.writeBytes(payload[2]);
                        printout.flush();
                        printout.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        reader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        urlCon.disconnect();
                    }
                } else {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }
                        reader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        urlCon.disconnect();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return builder.toString();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageSource = result;
            m3u8Links.clear();
            // Links are taken out of the playlist text by UrlHelper; a relative entry is resolved
            // against pendingM3u8Url, e.g. low/index.m3u8 against .../v/master.m3u8 gives
            // .../v/low/index.m3u8.
            m3u8Links = UrlHelper.extractLinks(pageSource);
            if (m3u8Links.size() > 0) {
                for (int i = 0; i < m3u8Links.size(); i++) {
                    if (!m3u8Links.get(i).startsWith("http")) {
                        try {
                            m3u8Links.set(i, new URL(new URL(pendingM3u8Url), m3u8Links.get(i)).toString());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // When the first entry is itself a playlist the list is offered as variants;
                // otherwise the entries are media segments, so the list is replaced by the
                // original playlist address alone.
                if (m3u8Links.get(0).contains(".m3u8")) {
                    if (isActive) {
                        if (attemptCount != attemptLimit)
                            attemptCount++;
                        showM3u8Dialog();
                    } else {
                        pendingInfoDialog = true;
                    }
                } else {
                    m3u8Links.clear();
                    m3u8Links.add(pendingM3u8Url);
                    if (isActive) {
                        if (attemptCount != attemptLimit)
                            attemptCount++;
                        showM3u8Dialog();
                    } else {
                        pendingInfoDialog = true;
                    }
                }
            } else {
                // An empty result dismisses the loading dialog and reports that nothing was found.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Sorry to tell you that we are not able to find your Video. but you can try other URL. ", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called by page script through the "set" bridge on a WebView background thread; the work
     * moves to a new thread and then to videoHandler, so dialogs open on the UI thread.
     */
    @JavascriptInterface
    public void onVSI(final String source, final String displayName, final String pageAddress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // short random delay before handling the reported video
                    long randomLong = 100L + ((long) (new Random().nextDouble() * 500L));
                    Thread.sleep(randomLong);
                    ArrayList<VideoEntry> arrayList = new ArrayList<>();
                    // The first run starting with http up to a double quote is taken from the
                    // script's source text, with the display name and the page address kept for
                    // the fallback page fetch.
                    arrayList.add(new VideoEntry(AppUtils.findFirst(source, "(http[^\"]+)"), displayName, pageAddress));
                    videoHandler.obtainMessage(1, arrayList).sendToTarget();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same flow as onVSI, reached through a separate name in page script; both post one VideoEntry
     * with message code 1 after the random delay.
     */
    @JavascriptInterface
    public void onVSSI(final String source, final String displayName, final String pageAddress) {
        new Thread() {
            @Override
            public void run() {
                try {
                    long randomLong = 100L + ((long) (new Random().nextDouble() * 500L));
                    Thread.sleep(randomLong);
                    ArrayList<VideoEntry> arrayList = new ArrayList<>();
                    arrayList.add(new VideoEntry(AppUtils.findFirst(source, "(http[^\"]+)"), displayName, pageAddress));
                    videoHandler.obtainMessage(1, arrayList).sendToTarget();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }.start();
    }
}
