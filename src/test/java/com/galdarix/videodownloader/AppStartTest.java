/*
 * Robolectric tests of MainActivity's first start. One test checks the toolbar field, the visible
 * guide, the navigation menu's 12 items and the single ad-container child. It also checks the
 * first-run preferences and that the download folder on external storage exists. The other test
 * checks that six toolbar drawables are bitmaps, each mostly one colour with some pure white
 * pixels.
 */
package com.galdarix.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsStartScreenAndStoresSettings() {
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // everything the first start writes is already in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.myEditText) instanceof EditText);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide).getVisibility());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(12, nav.getMenu().size());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.unitads)).getChildCount());

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_appname), Context.MODE_PRIVATE);
        String dir = Environment.getExternalStorageDirectory() + File.separator + activity.getString(R.string.foldername);
        // The expected folder is the external storage root joined with the app's folder name. The
        // empty default would fail this check if the key had never been written.
        assertEquals(dir, prefs.getString(activity.getString(R.string.pref_dir), ""));
        assertTrue(new File(dir).isDirectory());
        // Each default passed here is the opposite of the expected value, so every assertion
        // proves the key was stored rather than defaulted.
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_notification), true));
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_notificationdownloader), false));
        assertFalse(prefs.getBoolean("isFistTime", true));
    }

    @Test
    public void placeholderButtonsShowAWhiteWordOnTheirColour() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((ImageButton) activity.findViewById(R.id.browserback)).getDrawable() instanceof BitmapDrawable);
        for (int id : new int[]{R.drawable.ic_back, R.drawable.ic_home, R.drawable.ic_forward,
                R.drawable.ic_exit, R.drawable.ic_download, R.drawable.ic_more}) {
            Bitmap bitmap = ((BitmapDrawable) activity.getResources().getDrawable(id)).getBitmap();
            int white = 0, colour = 0;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (pixel == 0xffffffff) white++;
                    else if (pixel == bitmap.getPixel(2, bitmap.getHeight() / 2)) colour++;
                }
            }
            // More than 20 white pixels shows a white glyph is drawn, and more colour than white
            // shows the colour covers most of the image.
            assertTrue(white > 20 && colour > white);
        }
    }
}
