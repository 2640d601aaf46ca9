/*
 * Hands one download to the system DownloadManager, which fetches url into the given file path in
 * the background. notify switches both the completion notification and the listing in the
 * Downloads app.
 */
package utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class DownloadLauncher {

    /**
     * Enqueues url to be saved at path, titled with the file name, and returns the DownloadManager id.
     */
    public static long start(Activity activity, String url, String path, boolean notify) {
        File file = new File(path);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(file));
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(notify);
        request.setNotificationVisibility(notify ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setTitle(file.getName());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the returned id is what later code uses to query or cancel this
        // download.
        return dm.enqueue(request);
    }
}
