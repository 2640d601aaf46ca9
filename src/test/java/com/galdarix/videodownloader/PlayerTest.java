/*
 * Tests the videoPlayer and gifanimate activities under Robolectric. videoPlayer is launched with
 * the URL in "vid". The test checks that the URL reaches the VideoView and a buffering dialog
 * shows. When prepared, the dialog closes and playback starts; on an error, or when setup throws
 * through the BreakableVideoView shadow registered by @Config, the activity finishes and hands the
 * URL to another viewer. gifanimate is checked when opened by a path extra and by a VIEW intent's
 * data.
 */
package com.galdarix.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.BreakableVideoView.class)
public class PlayerTest {

    /** A VideoView whose setup throws while broken is set, as a player without a decoder might. */
    @Implements(VideoView.class)
    public static class BreakableVideoView extends ShadowVideoView {
        /**
         * Static, so it affects every shadowed VideoView. The test resets it in a finally block so
         * later builds play normally.
         */
        static boolean broken;

        @Implementation
        protected void setVideoURI(Uri uri) {
            if (broken) {
                throw new IllegalStateException("no player");
            }
            // Delegating lets ShadowVideoView record the URI that getVideoURIString reports.
            super.setVideoURI(uri);
        }
    }

    @Before
    public void setUp() throws Exception {
        new FilesTest().forgetFileProviderRoots();
    }

    static Activity play(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), videoPlayer.class).putExtra("vid", url);
        return Robolectric.buildActivity(videoPlayer.class, intent).setup().get();
    }

    @Test
    public void playerPlaysVidAndHandsItOnWhenSetupThrows() {
        String url = "http://127.0.0.1/v.mp4";
        Activity player = play(url);
        BreakableVideoView video = (BreakableVideoView) shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(url, video.getVideoURIString());
        // The latest dialog after setup is the buffering dialog.
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        // The listener is called directly with a null player, as the shadow never prepares media
        // itself.
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(buffering.isShowing());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        player = play(url);
        buffering = ShadowDialog.getLatestDialog();
        // On error, the dialog must close and the URL must be handed on as the next activity's
        // data.
        shadowOf((VideoView) player.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
        assertFalse(buffering.isShowing());
        assertTrue(player.isFinishing());
        assertEquals(Uri.parse(url), shadowOf(player).getNextStartedActivity().getData());

        BreakableVideoView.broken = true;
        try {
            player = play(url);
        } finally {
            BreakableVideoView.broken = false;
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player.isFinishing());
        Intent other = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse(url), other.getData());
        assertEquals("video/*", other.getType());
    }

    @Test
    public void gifViewerShowsExtraFileAndViewedImage() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "VideoDownloader");
        dir.mkdirs();
        File gif = new File(dir, "cat.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // The decoded Base64 bytes become cat.gif, which must load into a drawable.
            out.write(Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), gifanimate.class).putExtra("gif", gif.getPath());
        gifanimate viewer = Robolectric.buildActivity(gifanimate.class, intent).setup().get();
        // The title is the file name without its extension.
        assertEquals("cat", viewer.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) viewer.findViewById(R.id.gif)).getDrawable());
        // Null means no toast at all, so loading reported no error.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The second launch passes the file as intent data instead of the "gif" extra.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gif), "image/gif");
        viewer = Robolectric.buildActivity(gifanimate.class, view).setup().get();
        assertEquals("cat", viewer.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) viewer.findViewById(R.id.gif)).getDrawable());
    }
}
