package com.galdarix.videodownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives text shared from another app, keeps it in sharedText for MainActivity, brings
 * MainActivity up and finishes.
 */
public class sharedFile extends Activity {
    public static String sharedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())
                && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(main);
        finish();
    }
}
