/*
 * Shows a list of link strings as numbered cards, each with a shortened file name and an
 * extension. The user can remove a card or open a download dialog for its link. The adapter keeps
 * the list object passed to its constructor, so removals also change the caller's list. A click on
 * a card goes through the view holder, which cleans the link and passes it to openDownloader.
 * openDownloader then builds the arguments for VideoInfoDialogFragment and shows it.
 */
package com.galdarix.videodownloader;

import utils.UrlHelper;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {
    ArrayList<String> items = new ArrayList<>();
    Activity activity;
    int maxTitleLength = 17;

    public SearchResultAdapter(Activity activity, ArrayList<String> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_mp4searcher_adapter, parent, false);
        ResultViewHolder viewHolder = new ResultViewHolder(v);

        return viewHolder;
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numberView;
        TextView titleView;
        TextView formatView;
        LinearLayout removeButton;
        CardView cardView;
        int clickedId;

        public ResultViewHolder(View itemView) {
            super(itemView);

            numberView = (TextView) itemView.findViewById(R.id.number);
            titleView  = (TextView)itemView.findViewById(R.id.title);
            formatView = (TextView) itemView.findViewById(R.id.format);
            removeButton = (LinearLayout) itemView.findViewById(R.id.remove);
            cardView     = (CardView) itemView.findViewById(R.id.card_view);

            // The card and the remove area both report to the same onClick, which tells them apart
            // by view id.
            cardView.setOnClickListener(this);
            removeButton.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            clickedId = v.getId();

            if (clickedId == R.id.remove) {
               // The position is read before any notify call, so all calls get the same index; a
               // row already being removed has none.
               int position = getAdapterPosition();
               if (position == RecyclerView.NO_POSITION) return;
               items.remove(position);
               notifyItemRemoved(position);
               // Rows after the removed one are rebound, so the index each one shows, taken from
               // its position, drops by one.
               notifyItemRangeChanged(position, items.size() - position);
            } else if (clickedId == R.id.card_view) {
                try {

                    FragmentActivity fragmentActivity = (FragmentActivity) activity;
                    // Wrapping the item in a JSON string and reading it back turns an escaped \/
                    // into /, so an item ending in .mp4\/ comes out ending in .mp4/ for the next
                    // line. Any failure here, such as an item with a double quote that breaks the
                    // parse, is caught and the click does nothing.
                    JSONObject json = new JSONObject("{\"video\" : \""+items.get(getAdapterPosition())+"\"}");

                    openDownloader((json.getString("video").contains(".mp4/")) ? json.getString("video").replace(".mp4/", ".mp4") : json.getString("video"), "", 1L, "", fragmentActivity);

                } catch (Exception e) {
                }

            }

        }
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(ResultViewHolder holder, int position) {
        String link;
        // bindItem works on the raw item, so it strips the escaped form .mp4\/ itself rather than
        // .mp4/.
        if (items.get(position).contains(".mp4\\/"))
            link = items.get(position).replace(".mp4\\/", ".mp4");
        else link = items.get(position);

        // Example: the file name summer_holiday_clip.mp4 is 23 characters, longer than
        // maxTitleLength, so the title shows its first 17: summer_holiday_cl.
        holder.titleView.setText((UrlHelper.getFileName(link).length() > maxTitleLength)
                ? UrlHelper.getFileName(link).substring(0, maxTitleLength) : UrlHelper.getFileName(link));
        holder.formatView.setText(UrlHelper.extensionFromUrl(link));
        // The number shown is the zero-based position, not a stored id.
        holder.numberView.setText(String.valueOf(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void openDownloader(String webAddress, String fromWeb, Long size, String extension, FragmentActivity fragmentActivity) {
        // An empty address is accepted only when fromWeb is addnewdownload.
        if (webAddress.isEmpty() && !fromWeb.equals("addnewdownload"))
            return;
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        VideoInfoDialogFragment dialogFragment = new VideoInfoDialogFragment();

        /* pass data to VideoInfoDialogFragment*/
        Bundle args = new Bundle();
        // These key names, spelled as they stand, are what the dialog finds in its arguments;
        // renaming one changes what it receives.
        args.putString("webadress", webAddress);
        args.putString("id", "");
        args.putString("fromWeb", fromWeb);
        args.putLong("size", size);
        args.putString("extension", extension);

        dialogFragment.setArguments(args);
        /* open the dialog fragment*/
        try {
            // If show throws, an empty transaction is committed with commitAllowingStateLoss and
            // show is tried once more. A second failure only shows a toast.
            dialogFragment.show(fm, "fragment_downloader");
        } catch (Exception n) {
            try {
                fm.beginTransaction().commitAllowingStateLoss();
                dialogFragment.show(fm, "fragment_downloader");
            } catch (Exception d) {
                Toast.makeText(fragmentActivity, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
