/*
 * Receives video sources reported from JavaScript in a WebView and hands them to the Handler given
 * to the constructor. Each of the two callback methods starts its own thread and waits a random
 * delay. It then wraps the extracted link, the title and the page address in a one-item list of
 * VideoEntry and posts that list as message 1. The Handler is the only way results get back, and
 * the calls return to JavaScript at once.
 */
package app.webbridge;

import utils.AppUtils;
import android.app.Activity;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.galdarix.videodownloader.VideoEntry;

import java.util.ArrayList;
import java.util.Random;

public class VideoSourceBridge {
    private Activity activity;
    private Handler handler;


    public VideoSourceBridge(Activity activity, Handler handler){
        this.activity = activity;
        this.handler  = handler;

    }

    public static String  pendingUrl = "";
    @JavascriptInterface
    public void onVideoSourcesItercept(final String src, final String title, final String pageUrl){
        new Thread() {
            public void run() {
                try {
                    Random r = new Random();
                    // The delay is 500 ms plus up to 2500 ms, so it lies between 0.5 and just
                    // under 3 seconds.
                    Thread.sleep(500 + (long)(r.nextDouble()* 2500));
                    ArrayList<VideoEntry> videoList = new ArrayList<VideoEntry>();
                    // AppUtils.findFirst is given a pattern that starts at http and stops before
                    // the next double quote.
                    VideoEntry video = new VideoEntry(AppUtils.findFirst(src, "(http[^\"]+)"), title, pageUrl);
                    videoList.add(video);
                    // obtainMessage attaches what 1 and the list to the handler, and sendToTarget
                    // queues the message on that handler's thread. The receiver gets an
                    // ArrayList<VideoEntry> as obj.
                    handler.obtainMessage(1, videoList).sendToTarget();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

            }
        }.start();

    }

    @JavascriptInterface
    public void onVideoSrcItercept(final String src, final String title, final String pageUrl){

        // Does the same work as onVideoSourcesItercept, written with a Runnable instead of a
        // Thread subclass.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Random r = new Random();
                    Thread.sleep(500 + (long)(r.nextDouble()* 2500));

                    ArrayList<VideoEntry> videoList = new ArrayList<VideoEntry>();
                    VideoEntry video = new VideoEntry(AppUtils.findFirst(src, "(http[^\"]+)"), title, pageUrl);
                    videoList.add(video);
                    handler.obtainMessage(1, videoList).sendToTarget();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
