/*
 * Shows the download ids in a shared list as RecyclerView rows, each with the title, local path,
 * size and percent progress of a DownloadManager download. Binding a row calls trackDownload,
 * which starts a polling thread that posts view updates to the UI thread. Each thread is stored as
 * its title view's tag, so a later bind of the same holder makes the older thread stop. A thread
 * that sees its download succeed or fail removes the id from the list and refreshes the adapter.
 * The row's remove button removes the download from DownloadManager and drops the row. The id list
 * belongs to the caller and is changed in place.
 */
package com.galdarix.videodownloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import utils.AppUtils;

public class DownloadQueueAdapter extends RecyclerView.Adapter {


    /**
     * Held by reference, so every removal here also changes the caller's list.
     */
    private ArrayList<Long> downloadIds;
    /**
     * Titles longer than 19 characters show only their first 19.
     */
    private int titleMaxLength =19;

    Activity activity;

    public DownloadQueueAdapter(Activity activity, ArrayList<Long> downloadIds) {
        this.downloadIds = downloadIds;
        this.activity=activity;
    }

    /**
     * Takes the extension from the URL and looks it up in the platform MIME table. Returns null
     * when no extension is found or when no type maps to it.
     */
    public static String getMimeType ( String url ){
        String type = null; String extension = MimeTypeMap.getFileExtensionFromUrl ( url );
        if (extension != null) {
            type = MimeTypeMap.getSingleton ().getMimeTypeFromExtension ( extension );
        }
        return type;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((QueueViewHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        return downloadIds.size();
    }


    /**
     * Inflated without attaching to the parent, because RecyclerView attaches rows itself; the
     * holder looks up its child views once.
     */
    public QueueViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_queue_adapter, parent, false);
        final QueueViewHolder viewHolder = new QueueViewHolder(v);
        return viewHolder;
    }

    /**
     * Runs on a new thread and queries DownloadManager in a loop until the download reports
     * success or failure, or its row is bound again. Then it removes the download's id from the
     * queue. Any exception ends the loop silently.
     */
    void trackDownload(final TextView titleView, final TextView pathView, final ProgressBar progressBar, final TextView sizeView, final TextView percentView, final Long downloadId, final Activity activity, final int position){
        // The loop below compares the title view's tag with this thread. It runs only while this
        // thread is the newest tracker for that view.
        Thread tracker = new Thread(new Runnable() {
            @Override
            public void run() {
                 try {

                     // Polls the download until it succeeds or fails, then drops it from the queue;
                     // stops once the row is bound again and a newer thread tracks its views.
                     while (titleView.getTag() == Thread.currentThread()){
                         // A new query runs on every pass, so each pass reads fresh status and
                         // byte counts for this one id.
                         DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                         DownloadManager.Query query = new DownloadManager.Query();

                         query.setFilterById(downloadId);
                         Cursor cursor = manager.query(query);
                         // If the download no longer exists, for example after the remove button,
                         // the cursor has no row. The reads below then throw and the thread ends
                         // through the catch.
                         cursor.moveToFirst();


                         final int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                         final int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                         final String local_uri=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                         final String title=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                         // A successful download leaves the queue: the cursor is closed, the row
                         // removal is posted to the UI thread, and the thread returns.
                         if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL){
                             cursor.close();
                             activity.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     // The position captured at bind time is used for the
                                     // notifications. The id is then removed by value, because a
                                     // Long argument selects remove(Object) rather than removal by
                                     // index.
                                     notifyItemRemoved(position);

                                     notifyItemRangeChanged(position,downloadIds.size());
                                     downloadIds.remove(downloadId);

                                     notifyDataSetChanged();
                                 }
                             });
                             return ;
                         }

                         if(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED) {
                             // The multiplication is done in long so large sizes do not overflow
                             // int. For example, 52428800 of 104857600 bytes gives 5242880000 /
                             // 104857600 = 50. A total of 0 throws here, which ends the thread
                             // through the catch.
                             final int progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                             activity.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {



                                     // The UI runnable uses only the final copies taken above, so
                                     // the cursor can be closed before it runs.
                                     titleView.setText(title.length() > titleMaxLength ? title.substring(0, titleMaxLength) : title);

                                     pathView.setText(local_uri);

                                     // The computed percent and the total byte count are passed to
                                     // AppUtils.formatProgress to build the size text.
                                     sizeView.setText(AppUtils.formatProgress(progress, bytes_total));

                                     percentView.setText(String.valueOf(progress)+"%");

                                     //set progress
                                     progressBar.setProgress(progress);
                                 }
                             });

                             cursor.close();
                         }
                         else {
                             // Any status other than successful or failed, such as pending or
                             // paused, takes the progress branch above. A failed download is
                             // removed from the queue exactly like a successful one.
                             cursor.close();
                             activity.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     notifyItemRemoved(position);
                                     notifyItemRangeChanged(position,downloadIds.size());

                                     downloadIds.remove(downloadId);

                                     notifyDataSetChanged();
                                 }
                             });
                             return ;
                         }

                     }
                 }
                catch(Exception e){
                    e.getMessage();
                }

            }
        });
        // The tag is set before start(), so the first loop check already sees this thread as the
        // owner. Setting it after start() could let the thread see the previous tag and exit at
        // once.
        titleView.setTag(tracker);
        tracker.start();

    }


    /**
     * Holds one row's views and handles its remove button.
     */
    class QueueViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{

        TextView titleView,pathView,sizeView,percentView;
        private ProgressBar progressBar;
        LinearLayout removeButton;

          public QueueViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            pathView = (TextView) itemView.findViewById(R.id.path);
            sizeView = (TextView) itemView.findViewById(R.id.megabyte);
            percentView = (TextView) itemView.findViewById(R.id.percentage);

            progressBar= (ProgressBar) itemView.findViewById(R.id.progress);

            removeButton=(LinearLayout) itemView.findViewById(R.id.remover);

            removeButton.setOnClickListener(this) ;

            progressBar.setProgress(0);
            // The range 0 to 100 matches the percent computed in trackDownload.
            progressBar.setMax(100);


        }

        @Override
        public void onClick(View v) {

            if(R.id.remover==v.getId()){
                try {
                    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // If the holder is between layouts, this returns NO_POSITION (-1). The get
                    // below then throws, and the catch ignores the click.
                    int position = getAdapterPosition();
                    // Removing the download from DownloadManager also makes this row's tracking
                    // thread find no row on its next query, which ends it.
                    manager.remove(downloadIds.get(position));

                    // Removed by index here, unlike the tracker, which removes by value.
                    downloadIds.remove(position);

                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position,downloadIds.size());



                }
                catch(Exception e){

                }


            }

        }

    }


    /**
     * Each bind starts a new tracking thread, including when a recycled holder is bound again; the
     * holder's previous thread then stops. Exceptions such as an out-of-range position are swallowed.
     */
    public void bindItem(QueueViewHolder vh,int position){
        try {

                  // The id is read by position at bind time and then captured by the thread.
                  Long downloadId= downloadIds.get(position);

                  trackDownload(vh.titleView,vh.pathView,vh.progressBar,vh.sizeView,vh.percentView,downloadId,activity,position);
        }
        catch(Exception e){

        }

    }


}
