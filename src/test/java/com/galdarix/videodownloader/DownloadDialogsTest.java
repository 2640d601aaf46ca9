/*
 * Drives MainActivity's download dialogs end to end under Robolectric, against a local HTTP server
 * on a free loopback port. The server's handler answers by path. /broken and any path ending
 * /x1.ts fail with status 500. /page returns different HTML depending on whether the User-Agent
 * contains "Mobile". A .m3u8 path returns a two-part playlist named after the first letter of its
 * file name, and every other path returns a short text body. Requests to /broken, /x1.ts and /page
 * record their User-Agent in agents. Tests open dialogs through the drawer or MainActivity
 * methods, click views by id, and pump the main looper with idle, or poll with waitFor while
 * background downloads reach the server.
 */
package com.galdarix.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogsTest {
    HttpServer server;
    String base;
    /**
     * Synchronized because server pool threads append to it while the test thread reads its size
     * and entries.
     */
    final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds any request for a path ending /s1.ts until counted down, which keeps one HLS download
     * running long enough to be stopped part-way.
     */
    final CountDownLatch slowPart = new CountDownLatch(1);
    /**
     * Rebuilt in setUp for each test.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Reuses FilesTest's reset of the FileProvider root cache.
        new FilesTest().forgetFileProviderRoots();
        // downloadIds is static and survives between tests, so it is cleared to make get(0) and
        // get(1) point at this test's requests.
        MainActivity.downloadIds.clear();
        // Port 0 lets the system pick a free port, and backlog 0 selects the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a request parked on slowPart from blocking others, such as the
        // second playlist's parts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            String ua = ex.getRequestHeaders().getFirst("User-Agent");
            String body = "";
            // Length -1 sends no body. Failing x1.ts makes the x.m3u8 download fail on its second
            // part.
            if (p.equals("/broken") || p.endsWith("/x1.ts")) {
                agents.add(ua);
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            } else if (p.equals("/page")) {
                agents.add(ua);
                body = ua.contains("Mobile") ? "<p>none</p>" : "<video src=\"" + base + "/v/first_clip.mp4\"></video>"
                        + "<div data-x=\"{&quot;u&quot;:&quot;http:\\/\\/cdn.test\\/media\\/second.mp4\\/&quot;}\"></div>";
            } else if (p.endsWith(".m3u8")) {
                // The tag is the first character of the last segment, so /hls/s.m3u8 gives "s" and
                // lists the relative parts s0.ts and s1.ts.
                String tag = p.substring(p.lastIndexOf('/') + 1, p.lastIndexOf('/') + 2);
                body = "#EXTM3U\n#EXTINF:1,\n" + tag + "0.ts\n#EXTINF:1,\n" + tag + "1.ts\n#ENDLIST\n";
            } else {
                if (p.endsWith("/s1.ts")) {
                    // An interrupt ends the wait silently and the part is still served.
                    try { slowPart.await(); } catch (InterruptedException e) { }
                }
                // The first two characters of the last segment plus "-part;". For example /a0.ts
                // gives "a0-part;", so a joined a.m3u8 download reads "a0-part;a1-part;".
                body = p.substring(p.lastIndexOf('/') + 1, p.lastIndexOf('/') + 3) + "-part;";
            }
            byte[] b = body.getBytes("UTF-8");
            // The length must be sent before the body stream is written.
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        // Read after start so base carries the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Storage permissions are granted before the activity is built, because downloads and the
        // chosen folder live on external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the latch before the server stops, so its pool
        // thread can finish.
        slowPart.countDown();
        server.stop(0);
    }

    static void idle() {
        // Runs every task queued on the paused main looper, including callbacks posted from
        // background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times with a 20 ms sleep, about six seconds in all, idling the looper each
     * round so posted results land. The final assert turns a timeout into a failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    View dialog(String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, which is how the tests check that a dialog was
        // dismissed.
        return f == null ? null : f.getView();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles after the click so work the listener posts has run before the caller asserts.
        idle();
    }

    ClipboardManager board() {
        return (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    String clip() {
        // Throws if the clipboard has no clip, so call it only after a copy.
        return board().getPrimaryClip().getItemAt(0).getText().toString();
    }

    View openFromDrawer(int item, String tag) {
        // Calls the activity's drawer handler directly with the menu item, as a tap on it would.
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(item));
        idle();
        return dialog(tag);
    }

    SharedPreferences prefs() {
        return a.getSharedPreferences(a.getString(R.string.pref_appname), Context.MODE_PRIVATE);
    }

    ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    void assertPlayerStarted(String url) {
        // Consumes the next started activity, so each call checks a different launch.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("vid"));
    }

    @Test
    public void addNewDownloadWithChosenFolderAndFoundVideoActions() throws Exception {
        // The first half covers the empty-URL guard, the folder chooser and a queued request. The
        // last lines check the copy and stream buttons of a detected video.
        View v = openFromDrawer(R.id.addnewdownload, "fragment_downloader");
        click(v, R.id.btndownload);
        assertEquals("Please Add URL to Start Download!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dm().getRequestCount());
        // With no URL, a toast shows, nothing is queued and the dialog stays open.
        assertTrue(dialog("fragment_downloader") != null);

        String link = base + "/v/clip.mp4";
        board().setPrimaryClip(ClipData.newPlainText("t", link));
        click(v, R.id.btnpast);
        assertEquals(link, ((EditText) v.findViewById(R.id.editwebadress)).getText().toString());
        click(v, R.id.btndir);
        // The folder button starts DirectoryChooserActivity for a result, and the test feeds a
        // chosen folder back as if the user had picked it.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "chosen");
        dir.mkdirs();
        shadowOf(a).receiveResult(chooser.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, dir.getPath()));
        idle();
        // The chosen path is saved under pref_dir and shown as the button's text.
        assertEquals(dir.getPath(), prefs().getString(a.getString(R.string.pref_dir), ""));
        assertEquals(dir.getPath(), ((Button) v.findViewById(R.id.btndir)).getText().toString());

        // Turning this preference off is what makes the request's notification visibility hidden.
        prefs().edit().putBoolean(a.getString(R.string.pref_notificationdownloader), false).commit();
        ((EditText) v.findViewById(R.id.editsaveas)).setText("holiday");
        ((EditText) v.findViewById(R.id.editwebadress)).setText("watch " + link + " now");
        // The address holds extra words around the link, and the request still uses the bare link.
        // The file name comes from the save-as text plus the link's extension: "holiday" + ".mp4"
        // in the chosen folder.
        click(v, R.id.btndownload);
        assertEquals(1, dm().getRequestCount());
        assertEquals(1, MainActivity.downloadIds.size());
        DownloadManager.Request r = dm().getRequest(MainActivity.downloadIds.get(0));
        assertEquals(Uri.parse(link), shadowOf(r).getUri());
        assertEquals(Uri.fromFile(new File(dir, "holiday.mp4")), shadowOf(r).getDestination());
        assertEquals("holiday.mp4", shadowOf(r).getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(r).getNotificationVisibility());
        assertNull(dialog("fragment_downloader"));

        // handleDetectedVideos reopens the downloader dialog for the found entry, and its copy and
        // stream buttons both use the entry's URL.
        a.handleDetectedVideos(new ArrayList<>(Arrays.asList(new VideoEntry(base + "/v/found.mp4", "Found", base + "/page"))));
        idle();
        v = dialog("fragment_downloader");
        click(v, R.id.btncopy);
        assertEquals(base + "/v/found.mp4", clip());
        click(v, R.id.btnstream);
        assertPlayerStarted(base + "/v/found.mp4");
    }

    @Test
    public void mp4SearcherListsLinksRemovesRowsAndOpensOne() throws Exception {
        View v = openFromDrawer(R.id.mp4searcher, "fragment_mp4Searcher");
        EditText input = v.findViewById(R.id.editurltagret);
        input.setText("no link here");
        // The search key on text with no URL shows a toast and sends no request, so agents stays
        // empty.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals("Your URL is invalid. please try to put correct URL to begin Search.", ShadowToast.getTextOfLatestToast());
        assertTrue(agents.isEmpty());

        input.setText(base + "/broken");
        click(v, R.id.btnsearch);
        // Toast count: 1 from the invalid input, then one per failed search, so 2 and then 3.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        click(v, R.id.btnsearch);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // The pause and idle make sure no late extra toast arrives. Four agents means each failed
        // search asked twice.
        Thread.sleep(300);
        idle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(4, agents.size());
        agents.clear();

        // The clipboard text wraps the link in other words, and paste plus search still reach
        // /page.
        board().setPrimaryClip(ClipData.newPlainText("t", "look at " + base + "/page"));
        click(v, R.id.btnpast);
        click(v, R.id.btnsearch);
        waitFor(() -> v.findViewById(R.id.grouprecyler).getVisibility() == View.VISIBLE);
        // The first request carries a mobile agent and the second a desktop one, because the
        // mobile page had no link.
        assertEquals(2, agents.size());
        assertTrue(agents.get(0).contains("Mobile"));
        assertFalse(agents.get(1).contains("Mobile"));
        RecyclerView list = v.findViewById(R.id.my_recycler_Searcher);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("first_clip", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Titles are the last path name without its extension, and the trailing slash of the
        // second URL is dropped.
        assertEquals("second", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        View remove = list.getChildAt(0).findViewById(R.id.remove);
        // The same view is clicked twice, yet only one row may go, so a repeated tap must not
        // remove the row that moves into place.
        remove.performClick();
        remove.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("second", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        click(list.getChildAt(0), R.id.card_view);
        DialogFragment info = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_downloader");
        // Tapping the card opens the downloader dialog filled with the decoded, slash-trimmed URL.
        assertEquals("http://cdn.test/media/second.mp4", ((EditText) info.getView().findViewById(R.id.editwebadress)).getText().toString());
    }

    @Test
    public void m3u8RowJoinsRelativePartsAndStopsOnlyItsOwnRowAndListsDownload() throws Exception {
        // m3u8Links is read by showM3u8Dialog, and row n's views carry the suffix n, so m3u81
        // starts the first playlist.
        a.m3u8Links = new ArrayList<>(Arrays.asList(base + "/a.m3u8"));
        a.showM3u8Dialog();
        idle();
        View v = dialog("fragment_info");
        click(v, R.id.m3u81);
        waitFor(() -> v.findViewById(R.id.finalleanerm3u81).getVisibility() == View.VISIBLE);
        // finalleanerm3u81 shows once the download completes, and the bar must have moved past 1.
        assertTrue(((ProgressBar) v.findViewById(R.id.progressbar1)).getProgress() > 1);
        // The joined file lands in the pref_dir folder, and exactly one .mp4 must exist holding
        // the parts in playlist order.
        File dir = new File(prefs().getString(a.getString(R.string.pref_dir), ""));
        File[] files = dir.listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, files.length);
        assertEquals("a0-part;a1-part;", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        click(v, R.id.openm3u81);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        click(v, R.id.sharem3u81);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // Delete removes the file and hides the row.
        click(v, R.id.deletem3u81);
        assertFalse(files[0].exists());
        assertEquals(View.GONE, v.findViewById(R.id.linearm3u81).getVisibility());
        click(v, R.id.cancel);
        assertNull(dialog("fragment_info"));

        // Both playlists name parts s0.ts and s1.ts; the second resolves them under /hls/. Row 1
        // blocks on s1.ts, so its partial .mp4 exists until stop deletes it and hides only that
        // row.
        a.m3u8Links = new ArrayList<>(Arrays.asList(base + "/s.m3u8", base + "/hls/s.m3u8"));
        a.showM3u8Dialog();
        idle();
        View s = dialog("fragment_info");
        click(s, R.id.m3u81);
        waitFor(() -> dir.listFiles((d, n) -> n.endsWith(".mp4")).length == 1);
        click(s, R.id.m3u8stop1);
        assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".mp4")).length);
        assertEquals(View.GONE, s.findViewById(R.id.linearm3u81).getVisibility());
        // Releasing the latch lets the second row's s1.ts through. One .mp4 afterwards means the
        // stopped row left no file behind.
        slowPart.countDown();
        click(s, R.id.m3u82);
        waitFor(() -> s.findViewById(R.id.finalleanerm3u82).getVisibility() == View.VISIBLE);
        files = dir.listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, files.length);
        assertEquals("s0-part;s1-part;", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        click(s, R.id.cancel);

        a.m3u8Links = new ArrayList<>(Arrays.asList(base + "/x.m3u8"));
        a.showM3u8Dialog();
        idle();
        View x = dialog("fragment_info");
        click(x, R.id.m3u81);
        // x1.ts answers 500, so the download reports this toast and the finished marker stays
        // hidden.
        waitFor(() -> "failed download.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, x.findViewById(R.id.finalleanerm3u81).getVisibility());
        click(x, R.id.cancel);

        // The dialog is built directly from argument lists under the same tag. With an empty m3u8
        // list, queuing the last image and video leaves nothing, and the dialog is gone.
        NewDownloadDialog lists = new NewDownloadDialog();
        Bundle b = new Bundle();
        b.putStringArrayList("imagelist", new ArrayList<>(Arrays.asList(base + "/i/pic.jpg")));
        b.putStringArrayList("videolist", new ArrayList<>(Arrays.asList(base + "/v/movie.mp4")));
        b.putStringArrayList("m3u8list", new ArrayList<String>());
        b.putString("desc", "caption text");
        lists.setArguments(b);
        lists.show(a.getSupportFragmentManager(), "fragment_info");
        idle();
        View l = dialog("fragment_info");
        click(l, R.id.btncopytext);
        assertEquals("caption text", clip());
        click(l, R.id.watch1);
        assertPlayerStarted(base + "/v/movie.mp4");
        ((EditText) l.findViewById(R.id.editimage1)).setText("pic");
        click(l, R.id.image1);
        // The image row's name field "pic" plus the link's extension gives pic.jpg in the pref_dir
        // folder, and the row hides once queued.
        DownloadManager.Request r = dm().getRequest(MainActivity.downloadIds.get(0));
        assertEquals(Uri.parse(base + "/i/pic.jpg"), shadowOf(r).getUri());
        assertEquals(Uri.fromFile(new File(dir, "pic.jpg")), shadowOf(r).getDestination());
        assertEquals("pic.jpg", shadowOf(r).getTitle().toString());
        assertEquals(View.GONE, l.findViewById(R.id.linearimage1).getVisibility());
        click(l, R.id.video1);
        assertEquals(2, MainActivity.downloadIds.size());
        assertEquals(Uri.parse(base + "/v/movie.mp4"), shadowOf(dm().getRequest(MainActivity.downloadIds.get(1))).getUri());
        assertNull(dialog("fragment_info"));
    }
}
