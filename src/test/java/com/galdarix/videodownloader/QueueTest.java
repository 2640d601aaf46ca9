/*
 * Tests the download queue screen against Robolectric's DownloadManager, with a shadow that slows
 * each query by 5 ms and answers getInt for every column. MainActivity.downloadIds and the
 * shadow's requests hold the shared state: the test seeds three downloads, opens the queue through
 * the drawer, and then changes request statuses. After each change it polls until the list and the
 * id list catch up. The test also counts the adapter's worker threads, so rebinding rows must not
 * start extra ones.
 */
package com.galdarix.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import utils.DownloadLauncher;

/**
 * Registering the shadow here replaces Robolectric's DownloadManager shadow for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueueTest.SizesAsInt.class)
public class QueueTest {

    /**
     * Robolectric's cursor answers getInt only for the status (sizes only through getLong), and at once;
     * a device answers both, after a provider call of a few ms (the queue polls without pause).
     */
    @Implements(DownloadManager.class)
    public static class SizesAsInt extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            LockSupport.parkNanos(5_000_000);
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Any column other than status is read as a long and narrowed, so a size such
                    // as 5 << 20 = 5242880 comes back unchanged as an int.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /**
     * Gives up after 300 rounds of idling the main looper and sleeping 10 ms, about 3 s in all.
     * The last idle and assertion make a timeout fail the test instead of returning quietly.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    /**
     * The row is an index among the RecyclerView's attached child views, not an adapter position.
     */
    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Returns the shadow request so the test can change its status later; the query shadow reports
     * these values back to the app.
     */
    ShadowDownloadManager.ShadowRequest request(DownloadManager dm, long id, int status, long bytes, long total) {
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
        r.setStatus(status);
        r.setBytesSoFar(bytes);
        r.setTotalSize(total);
        return r;
    }

    @Test
    public void queueShowsProgressDropsFinishedAndRemovedRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        String dir = main.getFilesDir() + "/";
        // downloadIds is static and outlives any one activity, so it is emptied first.
        MainActivity.downloadIds.clear();
        final long a = DownloadLauncher.start(main, "http://127.0.0.1/a.mp4", dir + "a.mp4", true);
        MainActivity.downloadIds.add(a);
        final long b = DownloadLauncher.start(main, "http://127.0.0.1/b.mp4", dir + "b.mp4", true);
        MainActivity.downloadIds.add(b);
        final long c = DownloadLauncher.start(main, "http://127.0.0.1/c.mp4", dir + "c.mp4", true);
        MainActivity.downloadIds.add(c);
        // a has 5 MiB of 10 MiB, which should show as "50%" and "5.00 MB / 10.00 MB". b has 1 of 4
        // MiB, which should show as 25%. c is pending with total -1, an unknown size.
        request(dm, a, DownloadManager.STATUS_RUNNING, 5 << 20, 10 << 20);
        ShadowDownloadManager.ShadowRequest rb = request(dm, b, DownloadManager.STATUS_RUNNING, 1 << 20, 4 << 20);
        ShadowDownloadManager.ShadowRequest rc = request(dm, c, DownloadManager.STATUS_PENDING, 0, -1);

        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.queue));
        // Robolectric records the started activity instead of launching it, so the queue activity
        // is built from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        queue screen = Robolectric.buildActivity(queue.class, intent).setup().get();
        final RecyclerView list = screen.findViewById(R.id.my_recycler_queue);

        waitFor(() -> list.getChildCount() == 3 && text(list, 0, R.id.percentage).equals("50%") && text(list, 1, R.id.percentage).equals("25%"));
        assertEquals("a.mp4", text(list, 0, R.id.title));
        // The path column shows the destination as a file URI.
        assertEquals("file://" + dir + "a.mp4", text(list, 0, R.id.path));
        assertEquals("5.00 MB / 10.00 MB", text(list, 0, R.id.megabyte));
        assertEquals("1.00 MB / 4.00 MB", text(list, 1, R.id.megabyte));
        // Rebinds all rows three times, then waits 200 ms so that any threads started by the
        // rebinding are running before the count.
        for (int i = 0; i < 3; i++) {
            list.getAdapter().notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        // Counts live threads whose stack has a frame in a DownloadQueueAdapter inner class.
        // Exactly 3 means one worker per row, so rebinding must not add workers.
        assertEquals(3, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(DownloadQueueAdapter.class.getName() + "$"))).count());

        // A successful download should leave both the list and downloadIds, so c moves up to row
        // 1.
        rb.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> MainActivity.downloadIds.size() < 3 && list.getChildCount() == 2 && text(list, 1, R.id.title).equals("c.mp4"));
        // The remaining ids keep their original order.
        assertEquals(Arrays.asList(a, c), MainActivity.downloadIds);

        // Row 0 is a, so its remover should delete the request from DownloadManager as well as
        // drop the row.
        list.getChildAt(0).findViewById(R.id.remover).performClick();
        waitFor(() -> list.getChildCount() == 1 && text(list, 0, R.id.title).equals("c.mp4"));
        assertNull(shadowOf(dm).getRequest(a));
        assertEquals(Arrays.asList(c), MainActivity.downloadIds);

        // A failed download is dropped like a finished one, which leaves both the list and the ids
        // empty.
        rc.setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> list.getChildCount() == 0 && MainActivity.downloadIds.isEmpty());
    }
}
