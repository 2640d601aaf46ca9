/*
 * Robolectric tests of MainActivity's browser. A local HttpServer on a free loopback port serves
 * bodies from pages and counts requests per path in hits, so a test can check what the activity
 * fetched after a video report. Tests drive the toolbar field, the WebViewClient, the download
 * listener and both JavaScript interfaces. They then poll the main looper with short sleeps until
 * the expected fragment tag or toast appears, giving work started on other threads time to post
 * back. The last tests cover shared text opening the browser and the back button's order: drawer,
 * history, then a double press to exit.
 */
package com.galdarix.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.webbridge.AdScriptUrl;
import app.webbridge.VideoSourceBridge;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    MainActivity activity;
    WebView webView;
    ShadowWebView shadowWebView;
    HttpServer server;
    /**
     * Maps a request path to its response body; a path with no entry gets a 404 with no body.
     */
    final Map<String, String> pages = new HashMap<>();
    /**
     * Concurrent because the server's dispatcher thread writes the counts while the test thread
     * reads them.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Storage permissions are granted before the activity is built, so its start-up does not
        // stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // Port 0 lets the system pick a free port, and url() reads the real one back; a backlog of
        // 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request is counted, 404s included, before the body is looked up.
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked
            // encoding.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Idles the main looper until the fragment with that tag is shown, for at most 10 seconds. */
    Fragment waitForFragment(String tag) throws InterruptedException {
        // 200 rounds of 50 ms give the 10-second bound. Each round first runs the pending
        // main-thread tasks, so a posted fragment commit can land.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                return fragment;
            }
            Thread.sleep(50);
        }
        // null means a timeout, and the caller's instanceof check or getArguments call then fails.
        return null;
    }

    @Test
    public void toolbarFieldLoadsUrlsAndSearchesAndBarButtonsWork() {
        EditText field = activity.findViewById(R.id.myEditText);
        field.setText("example.com/page");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/page", shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.guide).getVisibility());

        field.setText("cute cats");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text containing a space is treated as a search, and the space is form-encoded as "+".
        assertEquals("https://www.google.com/search?q=cute+cats", shadowWebView.getLastLoadedUrl());

        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        // An empty field loads nothing, so the last loaded URL is unchanged.
        assertEquals("https://www.google.com/search?q=cute+cats", shadowWebView.getLastLoadedUrl());

        field.setText("https://example.org/");
        // Runs the pending main-thread work before the toolbar's search action reads the field.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.searchButton, 0);
        assertEquals("https://example.org/", shadowWebView.getLastLoadedUrl());

        // canGoBack is forced true so the back button has history to use.
        shadowWebView.setCanGoBack(true);
        activity.findViewById(R.id.browserback).performClick();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        activity.findViewById(R.id.cleartext).performClick();
        assertEquals("", field.getText().toString());
        // barexit hides the bar; the home button then loads about:blank and shows both the guide
        // and the bar again.
        activity.findViewById(R.id.barexit).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bar).getVisibility());
        activity.findViewById(R.id.browserhome).performClick();
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar).getVisibility());
    }

    @Test
    public void eachDirectVideoLinkOpensDownloadDialogAndYoutubeIsRefused() throws Exception {
        activity.loadPage("about:blank");
        String video = url("/clip.mp4?token=1");
        // A path ending in .mp4 is intercepted even with a query string, and the dialog receives
        // the full URL under "webadress".
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, video));
        Fragment dialog = waitForFragment("fragment_downloader");
        assertTrue(dialog instanceof VideoInfoDialogFragment);
        assertEquals(video, dialog.getArguments().getString("webadress"));
        ((VideoInfoDialogFragment) dialog).dismiss();
        // The dismissal commits on the main looper; idling first removes the old fragment, so the
        // next wait finds the new dialog rather than the dismissed one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url("/party.webm")));
        assertEquals(url("/party.webm"), waitForFragment("fragment_downloader").getArguments().getString("webadress"));

        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=1"));
        // YouTube links are intercepted too, but answered with loaded HTML text instead of a
        // dialog.
        assertTrue(shadowWebView.getLastLoadData().data.contains("We Don't Support Download From Youtube"));
        // A plain .html page is not intercepted, so the WebView loads it itself.
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url("/page.html")));
    }

    @Test
    public void pageScriptReportsVideoThroughBridge() throws Exception {
        activity.loadPage(url("/page"));
        // Called by hand because Robolectric's WebView loads nothing; the client must answer by
        // loading the AdScriptUrl script.
        shadowWebView.getWebViewClient().onPageFinished(webView, url("/page"));
        assertEquals(AdScriptUrl.getUrl(), shadowWebView.getLastLoadedUrl());

        // Calling the registered "bridge" object directly plays the part of the injected page
        // script.
        VideoSourceBridge bridge = (VideoSourceBridge) shadowWebView.getJavascriptInterface("bridge");
        bridge.onVideoSrcItercept(url("/movie.mp4"), "Movie", url("/page"));
        Fragment dialog = waitForFragment("fragment_downloader");
        assertTrue(dialog instanceof VideoInfoDialogFragment);
        assertEquals(url("/movie.mp4"), dialog.getArguments().getString("webadress"));
    }

    @Test
    public void reportedStreamPageIsSearchedForMp4Links() throws Exception {
        // One link is plain HTML and one sits inside entity-encoded JSON, so the page must be
        // unescaped before matching. Both links are expected in page order, with the query kept.
        pages.put("/watch", "<a href=\"" + url("/one.mp4") + "\">x</a> {&quot;src&quot;:&quot;" + url("/two.mp4?q=1") + "&quot;}");
        activity.loadPage(url("/watch"));
        VideoSourceBridge bridge = (VideoSourceBridge) shadowWebView.getJavascriptInterface("bridge");
        // An .m3u8 source makes the activity fetch the page and search it for .mp4 links rather
        // than offer the playlist.
        bridge.onVideoSourcesItercept(url("/live.m3u8"), "Live", url("/watch"));
        Fragment dialog = waitForFragment("fragment_downloader");
        assertTrue(dialog instanceof SearchDialogFragment);
        ArrayList<String> found = dialog.getArguments().getStringArrayList("try");
        assertEquals(2, found.size());
        assertEquals(url("/one.mp4"), found.get(0));
        assertEquals(url("/two.mp4?q=1"), found.get(1));
    }

    @Test
    public void activityBridgeReportIsHandledOnTheMainThread() throws Exception {
        pages.put("/clips", "<a href=\"" + url("/one.mp4") + "\">x</a>");
        activity.loadPage(url("/clips"));
        ((MainActivity) shadowWebView.getJavascriptInterface("set")).onVSI(url("/live.m3u8"), "Live", url("/clips"));
        assertTrue(waitForFragment("fragment_downloader") instanceof SearchDialogFragment);
    }

    @Test
    public void pageWithoutMp4LinksListsTheReportedPlaylist() throws Exception {
        pages.put("/show", "<html>no links</html>");
        // A master playlist with one relative and one absolute stream line; the relative one must
        // come back resolved against the server.
        pages.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/media/low.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\n" + url("/high.m3u8") + "\n");
        activity.loadPage(url("/show"));
        VideoSourceBridge bridge = (VideoSourceBridge) shadowWebView.getJavascriptInterface("bridge");
        bridge.onVideoSrcItercept(url("/master.m3u8"), "Show", url("/show"));
        // With no .mp4 links on the page, the playlist's streams go to NewDownloadDialog under the
        // "fragment_info" tag.
        Fragment dialog = waitForFragment("fragment_info");
        assertTrue(dialog instanceof NewDownloadDialog);
        ArrayList<String> streams = dialog.getArguments().getStringArrayList("m3u8list");
        assertEquals(2, streams.size());
        // contains is used, so this test does not fix the order of the two streams.
        assertTrue(streams.contains(url("/media/low.m3u8")) && streams.contains(url("/high.m3u8")));
    }

    @Test
    public void reportedPageWithoutVideosTellsTheUser() throws Exception {
        pages.put("/empty", "<html>nothing here</html>");
        activity.loadPage(url("/empty"));
        VideoSourceBridge bridge = (VideoSourceBridge) shadowOf(webView).getJavascriptInterface("bridge");
        bridge.onVideoSrcItercept(url("/embed"), "Empty", url("/empty"));
        // Polls for about 10 seconds at most, until any toast appears.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry to tell you that we are not able to find your Video"));
        // The page path was requested exactly twice for this one report.
        assertEquals(2, (int) hits.get("/empty"));

        pages.put("/bare", "<html>nothing either</html>");
        bridge.onVideoSrcItercept(url("/embed2"), "Bare", url("/bare"));
        // Waits for a second toast, since the toast from the first report is still counted.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The second report also fetches its page exactly twice.
        assertEquals(2, (int) hits.get("/bare"));
    }

    @Test
    public void webViewDownloadOpensDialogInWebviewMode() throws Exception {
        // The mp4 mapping is added so the extension lookup from the MIME type has an entry to
        // find.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        activity.loadPage("about:blank");
        // The URL has no extension, so the dialog must take ".mp4" from the video/mp4 type and the
        // size from the content length.
        shadowWebView.getDownloadListener().onDownloadStart(url("/get?id=7"), "agent", "attachment", "video/mp4", 5000000L);
        Fragment dialog = waitForFragment("fragment_downloader");
        assertEquals("webview", dialog.getArguments().getString("fromWeb"));
        assertEquals(".mp4", dialog.getArguments().getString("extension"));
        assertEquals(5000000L, dialog.getArguments().getLong("size"));
    }

    @Test
    public void sharedTextOpensMainActivityOnItsUrl() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this https://video.example/watch?v=2 now");
        // sharedFile stores the shared text, starts MainActivity and finishes at once.
        sharedFile share = Robolectric.buildActivity(sharedFile.class, send).setup().get();
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(share.isFinishing());

        // MainActivity is built from the started intent; it must load only the URL extracted from
        // the text and reset sharedText to empty.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://video.example/watch?v=2", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("", sharedFile.sharedText);
    }

    @Test
    public void backClosesDrawerThenGoesBackThenAsksTwice() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, but closing it still animates.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Advancing the clock lets the closing animation's timers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawer.computeScroll(); // Robolectric does not draw: the closing slide settles here
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        shadowWebView.setCanGoBack(true);
        // With history available, back steps back in the WebView instead of exiting.
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        // Without history, the first back press only shows a toast; the second press finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
