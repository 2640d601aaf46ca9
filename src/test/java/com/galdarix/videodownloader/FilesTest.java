/*
 * Tests the recyclerview file list that MainActivity opens from its "myvideo" drawer item. Helpers
 * create files on external storage with a chosen size and modified time, and open the list through
 * MainActivity's started intent. They reach rows by scrolling the RecyclerView until each holder
 * is bound, and tap row popup items found in the newest window root. The tests cover ordering,
 * filtering and extension rules, folder choosing, and the play, share, rename, move and delete
 * actions reached by menu button and by long press. Other test classes call
 * forgetFileProviderRoots from their own setup.
 */
package com.galdarix.videodownloader;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /** FileProvider keeps its roots in a static cache, while Robolectric gives each test new storage. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reflection reaches the private static field "sCache". Clearing it makes the next URI
        // request rebuild roots from this test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static File dir(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // mkdirs does nothing when the folder already exists, so tests may call this repeatedly.
        dir.mkdirs();
        return dir;
    }

    static File file(File dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Writes size zero bytes.
        out.write(new byte[size]);
        out.close();
        // Set after close, because writing would otherwise overwrite the timestamp the ordering
        // tests rely on.
        f.setLastModified(modified);
        return f;
    }

    static recyclerview openFiles() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Permissions are granted first, and the list activity is built from the intent
        // MainActivity started, so it receives whatever that intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.myvideo));
        return Robolectric.buildActivity(recyclerview.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first match in child order, or null if none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static View row(recyclerview a, int position) {
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        // Scrolls and idles so the holder is laid out and bound. findViewHolderForAdapterPosition
        // returns null for rows not on screen.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> titles(recyclerview a) {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.my_recycler_view);
        // Counts adapter items rather than children, so rows off screen are included by scrolling
        // to each.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) titles.add(text(row(a, i), R.id.title));
        return titles;
    }

    /** Opens the row's popup by its menu button or by a long press (which opens nothing), and taps the item. */
    static void pick(recyclerview a, int position, boolean longPress, int itemId) {
        View row = row(a, position);
        if (longPress) {
            // Cleared so the check below sees only launches caused by this press.
            shadowOf(a).clearNextStartedActivities();
            long t = SystemClock.uptimeMillis();
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Holds the touch for one second of looper time, past the long-press timeout, before
            // lifting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(a).peekNextStartedActivity());
        } else row.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the most recently added window, so its root is the last name.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView list = find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every item with that id; it does not stop at the first.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(recyclerview a, File folder) {
        // Takes the pending DirectoryChooserActivity launch and answers it with the folder as the
        // selected directory.
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(chooser.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, folder.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsMediaNewestFirstWithDateAndSizeAndFiltersByName() throws Exception {
        File dir = dir("VideoDownloader");
        file(dir, "old clip.mp4", 10, 1500000000000L);
        file(dir, "song.mp3", 2000, 1600000000000L);
        file(dir, "a very long document name.pdf", 5, 1700000000000L);
        file(dir, "photo.png", 5, 1750000000000L);
        // notes.txt is newest but missing from the expected titles, so .txt files are not listed.
        // The rest sort by modified time, from 1.75e12 down to 1.5e12.
        file(dir, "notes.txt", 5, 1800000000000L);
        recyclerview a = openFiles();

        // The pdf title keeps only its first 20 characters: "a very long document".
        assertEquals(asList("photo", "a very long document", "song", "old clip"), titles(a));
        // Row 2 is song.mp3 at 2000 bytes, shown through Formatter and the date pattern below.
        assertEquals(Formatter.formatShortFileSize(a, 2000), text(row(a, 2), R.id.size));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(1600000000000L)),
                text(row(a, 2), R.id.lastmodifed));

        SearchView search = find(a.getWindow().getDecorView(), SearchView.class);
        // Upper-case "SON" still matches "song", and an empty query restores all four rows.
        search.setQuery("SON", false);
        assertEquals(asList("song"), titles(a));
        search.setQuery("", false);
        assertEquals(4, titles(a).size());
    }

    @Test
    public void folderButtonChoosesListedFolder() throws Exception {
        recyclerview a = openFiles();
        // Created after the list opens, so it only shows once the folder is chosen.
        File other = dir("Other");
        file(other, "elsewhere.mp4", 1, 1600000000000L);

        a.findViewById(R.id.btndir).performClick();
        choose(a, other);

        assertEquals(other.getPath(), a.getSharedPreferences(a.getString(R.string.pref_appname), 0)
                .getString(a.getString(R.string.pref_dir), ""));
        assertEquals(other.getPath(), ((Button) a.findViewById(R.id.btndir)).getText().toString());
        assertEquals(asList("elsewhere"), titles(a));
    }

    @Test
    public void rowMenuAndLongPressPlayRenameMoveShareDelete() throws Exception {
        // Runs every action once through the menu button and once by long press; each pass creates
        // its files again.
        for (boolean longPress : new boolean[]{false, true}) {
            File dir = dir("VideoDownloader"), other = dir("Other");
            File gif = file(dir, "anim.gif", 1, 1500000000000L);
            file(dir, "clip.mp4", 1, 1600000000000L);
            recyclerview a = openFiles();

            // clip.mp4 is newer, so it is row 0 and anim.gif row 1. mp4 files open by ACTION_VIEW
            // with a video type, while gifs go to gifanimate with their path in "gif".
            pick(a, 0, longPress, R.id.menu_play);
            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals("video/mp4", play.getType());
            pick(a, 1, longPress, R.id.menu_play);
            play = shadowOf(a).getNextStartedActivity();
            assertEquals(new ComponentName(a, gifanimate.class), play.getComponent());
            assertEquals(gif.getPath(), play.getStringExtra("gif"));

            pick(a, 0, longPress, R.id.menu_share);
            // Share wraps ACTION_SEND inside a chooser intent, with the file's URI as the stream.
            Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/clip.mp4"));

            pick(a, 0, longPress, R.id.menu_rename);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), EditText.class).setText("renamed.mp4");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The rename keeps the file's modified time, so it stays first and its title drops the
            // extension.
            assertEquals(asList("renamed", "anim"), titles(a));

            pick(a, 0, longPress, R.id.menu_movefile);
            // Moving goes through the folder chooser, and the file leaves both the old folder and
            // the list.
            choose(a, other);
            assertTrue(new File(other, "renamed.mp4").isFile());
            assertFalse(new File(dir, "renamed.mp4").exists());
            assertEquals(asList("anim"), titles(a));

            pick(a, 0, longPress, R.id.menu_delete);
            assertFalse(gif.exists());
            assertEquals(0, titles(a).size());
        }
    }
}
