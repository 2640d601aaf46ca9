/*
 * Drives MainActivity's drawer, the settings screen and the start notification through Robolectric
 * and checks the intents they send and the preferences they store. Helpers build a MainActivity
 * with storage permissions granted and read the app's named preference file. They also pick a
 * drawer item, or click a preference row, and return the next activity the screen started. Each
 * test builds fresh activities, and the second test relies on a preference committed before it
 * creates a second MainActivity.
 */
package com.galdarix.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Grants both storage permissions before the activity is built, so it is created with them
     * already held; each call builds a new MainActivity.
     */
    static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The app's own preference file, whose name comes from a string resource; the default shared
     * preferences are not used.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getString(R.string.pref_appname), Context.MODE_PRIVATE);
    }

    static Intent drawer(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        // Gives null when the item started no activity, which the browse item relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Finds the row for a preference key, scrolls to it so its view holder is bound, and clicks
     * it. findViewHolderForAdapterPosition gives null for an unbound position. The looper is idled
     * after the scroll and again after the click so layout and click handlers run before the
     * started intent is read.
     */
    static Intent click(SettingsActivity a, SettingsFragment f, String key) {
        RecyclerView list = f.getListView();
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsScreenStoresFolderAndSwitchesAndSendsIntents() {
        MainActivity main = start();
        Intent intent = drawer(main, R.id.settings);
        assertEquals(new ComponentName(main, SettingsActivity.class), intent.getComponent());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The settings fragment is placed in android.R.id.content, so it is looked up there.
        SettingsFragment f = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String dir = prefs(a).getString(a.getString(R.string.pref_dir), "");
        // The row summary should show the stored folder, or "" when none is stored.
        assertEquals(dir, f.findPreference("path").getSummary().toString());

        click(a, f, "path");
        IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        String other = new File(Environment.getExternalStorageDirectory(), "Other").getPath();
        // Simulates the directory chooser returning a path. Both the stored folder and the summary
        // should then change to it.
        shadowOf(a).receiveResult(chooser.intent, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, other));
        assertEquals(other, prefs(a).getString(a.getString(R.string.pref_dir), ""));
        assertEquals(other, f.findPreference("path").getSummary().toString());

        click(a, f, a.getString(R.string.pref_notification));
        click(a, f, a.getString(R.string.pref_notificationdownloader));
        // Each click toggles a switch once. The getBoolean defaults are the opposite of the
        // expected values, so a missing key fails the assertion.
        assertTrue(prefs(a).getBoolean(a.getString(R.string.pref_notification), false));
        assertFalse(prefs(a).getBoolean(a.getString(R.string.pref_notificationdownloader), true));

        String pkg = a.getPackageName();
        assertEquals("market://details?id=" + pkg, click(a, f, "rateus").getDataString());
        // The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent share = click(a, f, "sharethisapp").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + pkg));
        assertEquals("market://search?q=pub:" + a.getString(R.string.dev_acc), click(a, f, "moreapp").getDataString());
        Intent contact = click(a, f, "contactme");
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto:contact@developer.example?subject=" + pkg, contact.getDataString());
    }

    @Test
    public void startNotificationFollowsPreferenceAndOpensMainActivity() {
        // The application's NotificationManager is shared by every activity built in this test, so
        // its count covers both starts.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity first = start();
        // With the preference unset, starting the app posts no notification.
        assertEquals(0, shadowOf(nm).size());

        // commit writes synchronously, so the next MainActivity reads true; it should post exactly
        // one notification.
        prefs(first).edit().putBoolean(first.getString(R.string.pref_notification), true).commit();
        MainActivity main = start();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Click here to start download video!", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(new ComponentName(main, MainActivity.class),
                shadowOf(all.get(0).contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void drawerItemsDoWhatTheySay() {
        MainActivity main = start();
        String pkg = main.getPackageName();
        main.loadPage("https://example.com/");
        ((EditText) main.findViewById(R.id.myEditText)).setText("https://example.com/");
        // Browse should start no activity; instead it resets the page: the WebView goes to
        // about:blank, the guide is shown and the address field is cleared.
        assertNull(drawer(main, R.id.browse));
        assertEquals("about:blank", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide).getVisibility());
        assertEquals("", ((EditText) main.findViewById(R.id.myEditText)).getText().toString());

        assertEquals("market://details?id=" + pkg, drawer(main, R.id.rateus).getDataString());
        Intent share = drawer(main, R.id.sharethisapp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + pkg));
        assertEquals("market://search?q=pub:" + main.getString(R.string.dev_acc), drawer(main, R.id.moreapp).getDataString());
        assertEquals("https://apps-privacy.example/privacy", drawer(main, R.id.privacy).getDataString());
        Intent feedback = drawer(main, R.id.feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:feedback@mail.example?subject=" + pkg, feedback.getDataString());
    }
}
