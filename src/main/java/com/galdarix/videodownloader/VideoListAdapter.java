/*
 * Lists VideoItem files as cards with a thumbnail, a shortened name, a modification date and a
 * size. bindVideo chooses the thumbnail by file type and fills the text fields. The holder reacts
 * to a tap on the card, a tap on its menu button and a long press on the card. A card tap opens
 * the file, with gifs going to the gifanimate activity. The menu button and the long press both
 * show the same popup, with play, rename, move, share and delete. Move passes the source path
 * through static fields of recyclerview and expects the hosting activity to receive the result.
 * Delete removes the file, sends a media-scanner broadcast and drops the row. The currentFile
 * field is shared by binding and deletion.
 */
package com.galdarix.videodownloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import utils.AppUtils;

class VideoListAdapter extends RecyclerView.Adapter {

    private ArrayList<VideoItem> videos;
    private Activity activity;
    /**
     * Index 0 is the menu button and index 1 is the card; onClick and onLongClick compare view ids
     * against these to tell the two apart.
     */
    private int[] menuAndCardIds = {R.id.menu, R.id.card_view};

    /**
     * Overwritten by every bind and every delete, so it holds the last file touched rather than a
     * file tied to one row.
     */
    private File currentFile;
    /**
     * bindVideo sets it before use.
     */
    Long fileSize;
    /**
     * Names longer than this keep their first 20 characters.
     */
    int maxNameLength = 20;

    VideoListAdapter(Activity activity, ArrayList<VideoItem> videoItems) {
        this.videos = videoItems;
        this.activity = activity;
    }

    /**
     * Takes seconds since the epoch and formats them in the device's default locale and timezone.
     */
    private String formatDate(long seconds) {

        String date;

        /* date formatter in local timezone */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Multiplied by 1000 because Date expects milliseconds; the product is a long, so large
        // second counts do not overflow.
        date = sdf.format(new Date(seconds * 1000));
        return date;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo((VideoViewHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        return videos.size();
    }


    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        // Inflated without attaching, because RecyclerView adds rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_videos_view, parent, false);
        final VideoViewHolder viewHolder = new VideoViewHolder(v);

        return viewHolder;
    }


    public void bindVideo(VideoViewHolder vh, int position){

        VideoItem video = videos.get(position);

        // Directories skip everything below. A recycled holder bound to a directory keeps the text
        // and thumbnail it showed before.
        currentFile = new File(video.getPath());

        if (!currentFile.isDirectory()) {

            // The thumbnail source depends on the file type. Videos load a frame through Glide and
            // show the player icon. Audio and PDF get fixed drawables, and images load through
            // Picasso. The player and gif icons show only on their own rows.
            vh.playerIcon.setVisibility(View.GONE);
            vh.gifIcon.setVisibility(View.GONE);
            if (AppUtils.isVideo(video.getPath())) {
                vh.playerIcon.setVisibility(View.VISIBLE);
                // The placeholder shows while Glide loads a frame, and any exception is ignored,
                // leaving the icon as set.
                try {
                    Glide.with(this.activity).load(currentFile).placeholder(R.drawable.thunbails).into(vh.thumbnail);
                } catch (Exception e) {

                }

            } else if (AppUtils.isAudio(video.getPath())) {
                vh.thumbnail.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.music));
            } else if (AppUtils.isImage(video.getPath())) {

                    // The name is lowercased here, so ".GIF" also gets the gif badge. The row
                    // still loads through Picasso like any other image.
                    if (video.getPath().toLowerCase().endsWith(".gif")) {
                        vh.gifIcon.setVisibility(View.VISIBLE);
                    }

                    Picasso.with(this.activity).load(currentFile).into(vh.thumbnail);

            } else if (AppUtils.isPdf(video.getPath())) {
                vh.thumbnail.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.pdf));
            }


            // Long names are cut to 20 characters and may keep part of the extension. Shorter
            // names drop everything from the last dot, so "clip.mp4" shows as "clip"; a name
            // without a dot stays whole.
            vh.titleView.setText(video.getName().length() > maxNameLength ? video.getName().substring(0, maxNameLength) : video.getName().replaceFirst("\\.[^.]*$", ""));

            // A 13-digit value such as 1600000000123 is cut to 1600000000 before formatting. A
            // parse failure is ignored, leaving the date text unchanged.
            try {
                // Values longer than a ten-digit seconds timestamp are cut down to their first ten digits
                vh.dateView.setText(formatDate(video.getModified().toString().length() > "1473451856".length() ? Integer.parseInt(video.getModified().toString().substring(0, "1473451856".length())) : video.getModified()));
            } catch (Exception e) {

            }

            try {
                // File.length() returns 0 for a file that does not exist, so a missing file shows
                // a zero size rather than failing.
                fileSize = currentFile.length();
                vh.sizeView.setText(Formatter.formatShortFileSize(this.activity, fileSize));
            } catch (Exception e) {

            }


        }
    }


    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {

       private ImageView thumbnail,playerIcon,gifIcon;
        private TextView titleView;
        private TextView sizeView;
        private TextView dateView;
        private ImageButton menuButton;
        private CardView card;



        /**
         * The holder itself is the click listener for the menu button and the card, and the
         * long-click listener for the card.
         */
        VideoViewHolder(View itemView) {

            super(itemView);
            thumbnail = (ImageView)itemView.findViewById(R.id.imageView);

            playerIcon = (ImageView) itemView.findViewById(R.id.iconplayer);

            gifIcon =(ImageView)itemView.findViewById(R.id.iconplayergif);

            titleView = (TextView) itemView.findViewById(R.id.title);

            sizeView = (TextView)itemView.findViewById(R.id.size);

            dateView = (TextView) itemView.findViewById(R.id.lastmodifed);

            menuButton = (ImageButton)itemView.findViewById(R.id.menu);

            card = (CardView) itemView.findViewById(R.id.card_view);

            menuButton.setOnClickListener(this);
            card.setOnClickListener(this);
            card.setOnLongClickListener(this);




        }

        @Override
        public void onClick(final View v) {
            // NO_POSITION occurs while the row is being removed or laid out, and reading the list
            // with it would throw.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            final  VideoItem video = videos.get(getAdapterPosition() );

                // The menu button opens the popup anchored to itself; the card branch below opens
                // the file directly.
                if (menuAndCardIds[0] == v.getId()) {
                    PopupMenu popup = new PopupMenu(activity,menuButton);

                    MenuInflater inflater = popup.getMenuInflater();

                    inflater.inflate(R.menu.popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            if (item.getItemId() ==R.id.menu_play) {

                                // Gifs are shown by the gifanimate activity, which receives the
                                // path under the "gif" extra. The check is case-sensitive, and
                                // every other file goes to AppUtils.openFile.
                                if (video.getPath().endsWith(".gif")) {
                                    Intent intent = new Intent(activity, gifanimate.class);
                                    intent.putExtra("gif", video.getPath());

                                    activity.startActivity(intent);
                                    return true;
                                }
                                AppUtils.openFile(video.getPath(), activity);
                                return true;

                            }else if(item.getItemId() == R.id.menu_rename){

                                // The cast requires the hosting activity to be a FragmentActivity.
                                // The dialog gets the file path and cannot be dismissed by back or
                                // an outside touch.
                                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                                RenameDialog alertDialog = RenameDialog.newInstance(video.getPath());
                                alertDialog.setCancelable(false);
                                alertDialog.show(fm, "fragment_alert");
                                return true;


                            }
                            else if(item.getItemId()== R.id.menu_movefile) {
                                Intent chooserIntent = new Intent(activity, DirectoryChooserActivity.class);
                                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                                        .newDirectoryName("newfile")
                                        .allowReadOnlyDirectory(true)
                                        .allowNewDirectoryNameModification(true)
                                        .build();

                                // The path is stored in recyclerview.sourcePath before the chooser
                                // starts. The chosen directory comes back under recyclerview.moveRequestCode.
                                chooserIntent.putExtra("config", config);
                                recyclerview.sourcePath = video.getPath();
                                // The request code comes from the same recyclerview class, so that
                                // activity's result handling can recognise the reply.
                                activity.startActivityForResult(chooserIntent, recyclerview.moveRequestCode);
                                return true;
                            }
                            else if (item.getItemId() ==R.id.menu_share) {
                                AppUtils.shareFile(video.getPath(), activity);
                                return true;
                            }
                            else if (item.getItemId()==R.id.menu_delete) {
                                // currentFile is reassigned to the row's file, replacing whatever
                                // the last bind left there.
                                currentFile = new File(video.getPath());

                                // The file is deleted only if it exists. If deletion fails,
                                // nothing else happens and the row stays.
                                if (currentFile.exists() && currentFile.delete()) {
                                    try {
                                        Uri uri;
                                        // From API 24 a content URI is built through the
                                        // FileProvider whose authority is the package name plus
                                        // ".provider"; older versions use a plain file URI. A
                                        // failure here is caught, and the row is still removed.
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", currentFile);
                                        } else {
                                            uri = Uri.fromFile(currentFile);
                                        }

                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                    // The list is changed before notifyItemRemoved, so
                                    // getItemCount already matches when RecyclerView processes the
                                    // removal.
                                    videos.remove(VideoViewHolder.this.getAdapterPosition());
                                    notifyItemRemoved( VideoViewHolder.this.getAdapterPosition());
                                    notifyItemRangeChanged( VideoViewHolder.this.getAdapterPosition(), videos.size());
                                    return true;


                                }

                            }
                            // Unmatched items and failed deletes still return true, so the menu
                            // click counts as handled.
                            return true;
                        }
                    });

                    popup.show();
                }
                else if (menuAndCardIds[1] == v.getId()) {

                    // Same gif test and routing as the play menu item.
                    if (video.getPath().endsWith(".gif")) {
                        Intent intent = new Intent(activity, gifanimate.class);
                        intent.putExtra("gif", video.getPath());
                        activity.startActivity(intent);
                        return;
                    }

                    AppUtils.openFile(video.getPath(), activity);

                }

        }


        @Override
        public boolean onLongClick(View v) {
            // Returning true with no position still consumes the long press, so the card's click
            // does not follow.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;

            final  VideoItem video = videos.get(getAdapterPosition() );

            if (menuAndCardIds[1] == v.getId()) {
                // The long press shows the same popup menu as the menu button, anchored to the
                // card instead.
                PopupMenu popup = new PopupMenu(activity, card);

                MenuInflater inflater = popup.getMenuInflater();

                inflater.inflate(R.menu.popup_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        if (item.getItemId() == R.id.menu_play) {


                            if (video.getPath().endsWith(".gif")) {
                                Intent intent = new Intent(activity, gifanimate.class);
                                intent.putExtra("gif", video.getPath());

                                activity.startActivity(intent);
                                return true;
                            }

                            AppUtils.openFile(video.getPath(), activity);
                            return true;


                        } else if (item.getItemId()==R.id.menu_rename) {

                            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                            RenameDialog alertDialog = RenameDialog.newInstance(video.getPath());
                            alertDialog.setCancelable(false);
                            alertDialog.show(fm, "fragment_alert");
                            return true;

                        }
                        else if(item.getItemId()==R.id.menu_movefile){
                            Intent chooserIntent = new Intent(activity, DirectoryChooserActivity.class);
                            final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                                    .newDirectoryName("newfile")
                                    .allowReadOnlyDirectory(true)
                                    .allowNewDirectoryNameModification(true)
                                    .build();

                            chooserIntent.putExtra("config", config);
                            // The shared static source path is overwritten. Only the latest move
                            // request is remembered when the chooser returns.
                            recyclerview.sourcePath = video.getPath();
                            activity.startActivityForResult(chooserIntent, recyclerview.moveRequestCode);
                          return  true;
                        }
                        else if (item.getItemId()== R.id.menu_share) {

                            AppUtils.shareFile(video.getPath(), activity);
                            return true;

                        } else if (item.getItemId() ==R.id.menu_delete) {
                            currentFile = new File(video.getPath());

                            // Same rule as the menu-button delete: the row is removed only when
                            // the file existed and was deleted.
                            if (currentFile.exists() && currentFile.delete()) {
                                try {
                                    Uri uri;
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", currentFile);
                                    } else {
                                        uri = Uri.fromFile(currentFile);
                                    }

                                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                videos.remove(VideoViewHolder.this.getAdapterPosition());
                                notifyItemRemoved( VideoViewHolder.this.getAdapterPosition());
                                notifyItemRangeChanged( VideoViewHolder.this.getAdapterPosition(), videos.size());

                            }
                        }


                        // Every item, including a delete that did nothing, is reported as handled.
                        return true;
                    }
                });

                popup.show();
            }

            // Returns true, so the long press is consumed and the release does not open the file.
            return true;
        }
    }

}
