/*
 * Takes a page address from the user, downloads the page HTML on a background task and lists the
 * .mp4 links found in it. fetch rewrites Vimeo addresses to their player page and starts a
 * FetchPageTask, which posts the page body to handler as message 0 on the main thread. handler
 * scans the unescaped HTML and retries once with a desktop user agent when nothing is found. It
 * then either shows a toast or calls showResults, which swaps the input controls for a
 * RecyclerView. The result can arrive while the dialog is stopped, so the static started and
 * pendingShow flags defer showResults to onResume.
 */
package com.galdarix.videodownloader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import utils.AppUtils;
import utils.UrlHelper;

public class SearchDialogFragment extends DialogFragment {
    EditText urlInput;
    Button pasteButton, searchButton, cancelButton;
    /**
     * pageUrl keeps the address as the user gave it, before any rewrite in fetch, so the desktop
     * retry requests the same page again; pageHtml holds the last body delivered to handler.
     */
    String pageUrl, pageHtml, url;
    LinearLayout urlGroup, recyclerGroup;
    TextView header;
    ProgressDialog progressDialog;
    RecyclerView recycler;
    /**
     * Both flags are static, so every instance of this fragment shares them. started is true
     * between onStart and onStop; pendingShow records that results arrived while it was false.
     */
    static boolean started = false;
    static boolean pendingShow = false;
    /**
     * 0 on a first fetch, 1 while the desktop user agent retry is in flight.
     */
    int attempts = 0;
    /**
     * Links found in the current page; replaced by each scan or by the "try" argument, and handed
     * to the adapter in showResults.
     */
    ArrayList<String> videoUrls = new ArrayList<String>();
    /**
     * Created with no Looper, so it binds to the thread that builds the fragment, the main thread;
     * messages posted from FetchPageTask's background thread therefore reach the views here. Only
     * what == 0 is handled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    pageHtml = (String) msg.obj;

                    //Clear video urls array
                    videoUrls.clear();

                    //Search for direct download url
                    videoUrls = AppUtils.findAll(AppUtils.unescape(pageHtml), "\"(http([^\"]+)?\\.mp4([^\"]+)?)\"");

                    //Retry after set desktop as user agent
                    if ((attempts == 0) && (videoUrls.size() == 0)) {
                        // Both listeners start with the mobile user agent. When that yields no
                        // links, the same pageUrl is fetched once more as a desktop browser. The
                        // progress dialog stays open across the retry, and attempts goes back to 0
                        // when the search ends.
                        attempts = 1;
                        // fetch applies the Vimeo rewrite to pageUrl again, and the retry's result
                        // comes back through this same case.
                        fetch(pageUrl, "get", UrlHelper.userAgent("Desktop"));
                        break;
                    } else {
                        if (videoUrls.size() > 0) {
                            attempts = 0;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } else {
                            attempts = 0;
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The break below skips showResults, so the dialog keeps its input
                            // controls for another address.
                            Toast.makeText(getActivity(), "Sorry to tell you that we are not able to find your Video. but you can try other URL. ", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    //////////////////////////////////

                    if (started) {
                        showResults();
                    } else {
                        // onResume checks this flag once started is true again and shows the list
                        // then.
                        pendingShow = true;
                    }
                    break;
            }
        }
    };
    /**
     * Switches the dialog from input mode to result mode: the header changes, the paste and search
     * buttons and the URL row are hidden, and the recycler gets a vertical linear layout and a new
     * SearchResultAdapter over videoUrls. It reads the view fields, so it must run after
     * onCreateView has assigned them.
     */
    void showResults() {
        header.setText("GOOD NEWS !");
        pasteButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        urlGroup.setVisibility(View.GONE);
        recyclerGroup.setVisibility(View.VISIBLE);
        recycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(llm);
        recycler.setAdapter(new SearchResultAdapter(getActivity(), videoUrls));
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mp4searcher_dialog, container, false);
        urlInput = (EditText) rootView.findViewById(R.id.editurltagret);

        pasteButton = (Button) rootView.findViewById(R.id.btnpast);
        cancelButton = (Button) rootView.findViewById(R.id.btncancel);
        searchButton = (Button) rootView.findViewById(R.id.btnsearch);
        urlGroup = (LinearLayout) rootView.findViewById(R.id.groupurltarget);
        recyclerGroup = (LinearLayout) rootView.findViewById(R.id.grouprecyler);

        // Not cancelable, so the user cannot close it while a fetch runs; handler dismisses it
        // when the search ends.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        header = (TextView) rootView.findViewById(R.id.header);
        recycler = (RecyclerView) rootView.findViewById(R.id.my_recycler_Searcher);
        //////////////////////////////////////////////////////////////////////////////////////
        //init Ads
        //////////////////////////////////////////////////////////////////////////////////////
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            //admob
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                // MainActivity.attemptCount is also advanced by VideoInfoDialogFragment. Each
                // opening below attemptLimit adds one. At the limit a loaded interstitial is shown
                // and the count reset to 0; otherwise a load starts and the count stays at the
                // limit, so the next opening tries again. With attemptLimit 2, the first two
                // openings raise the count to 2 and the third shows the ad. An R.string.ads value
                // other than 1, 2 or 3 shows nothing and leaves the count alone.
                if (MainActivity.adMobInterstitial.isLoaded()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.adMobInterstitial.show();
                } else {
                    MainActivity.loadInterstitialAd();
                }
            } else {
                MainActivity.attemptCount++;
            }
            ///////////////////////////////////////////////////////////////////////////////////////////////
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            //startapp
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.startAppAd.isReady()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.startAppAd.showAd();
                } else {
                    MainActivity.startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC);
                }
            } else {
                MainActivity.attemptCount++;
            }
            ///////////////////////////////////////////////////////////////////////////////////////////////
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            //facebook
            if (MainActivity.attemptCount == MainActivity.attemptLimit) {
                if (MainActivity.facebookInterstitial.isAdLoaded()) {
                    MainActivity.attemptCount = 0;
                    MainActivity.facebookInterstitial.show();
                } else {
                    MainActivity.facebookInterstitial.loadAd();
                }
            } else {
                MainActivity.attemptCount++;
            }
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////////////////////
        //Ui listeners
        ///////////////////////////////////////////////////////////////////////////////////////////////
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Handle checking and fetching url here #########################################
                url = UrlHelper.extractUrl(v.getText().toString());
                // A URL must be extracted from the text before anything starts; the progress
                // dialog opens first and stays until handler finishes the search.
                if (!url.isEmpty()) {
                    try {
                        progressDialog.setMessage("Loading");
                        progressDialog.show();
                        fetch(url, "get", UrlHelper.userAgent("mobile"));
                    } catch (Exception x) {
                        //Do nothing
                    }
                } else {
                    Toast.makeText(getActivity(), "Your URL is invalid. please try to put correct URL to begin Search.", Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the editor action unconsumed, so the widget's default
                // handling still runs.
                return false;
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Handle paste here
                urlInput.setText(AppUtils.getClipboardText(getActivity()));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the keyboard action: pull a URL out of the typed text and fetch it
                // with the mobile user agent.
                url = UrlHelper.extractUrl(urlInput.getText().toString());
                if (!url.isEmpty()) {
                    try {
                        progressDialog.setMessage("Loading");
                        progressDialog.show();
                        fetch(url, "get", UrlHelper.userAgent("mobile"));
                    } catch (Exception x) {
                        //Do nothing
                    }
                } else {
                    Toast.makeText(getActivity(), "Your URL is invalid. please try to put correct URL to begin Search.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ///////////////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////////////////////////
        //Get argument
        ///////////////////////////////////////////////////////////////////////////////////////////////
        Bundle arg = getArguments();
        // A "try" argument carries a ready list of links, so the dialog opens straight in result
        // mode without any fetch.
        if (arg != null) {
            if (arg.containsKey("try")) {
                videoUrls = arg.getStringArrayList("try");
                showResults();
            }
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////
        return rootView;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        try {
            // The no-title feature has to be requested before the dialog gets its content, which
            // the framework adds after this method returns; any exception is ignored.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
        // Taps outside do not close the dialog; only the cancel button does.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (started && pendingShow) {
            pendingShow = false;
            showResults();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            try {
                // Full width, with height fitted to the content.
                dialog.getWindow().setLayout(width, height);
            } catch (Exception e) {
            }
        }
        // From here handler may call showResults directly; onResume, which follows onStart, also
        // shows a deferred list.
        started = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }
    public void fetch(String target, String method, String userAgent) {
        pageUrl = target;
        String request = target;
        //Vimeo pages are loaded through the player url
        if (request.contains("vimeo.com")) {
            String vid = AppUtils.findFirst(request, "(((?!/).)+)$");
            String id = vid.contains("?") ? vid.split("\\?")[0] : vid;
            request = "https://player.vimeo.com/video/" + id + "?title=0&byline=0&portrait=0";
        }
        // The String[] is passed as the varargs array itself, which is why doInBackground can cast
        // params back to String[].
        new FetchPageTask().execute(new String[]{request, method, userAgent});
    }
    /**
     * Raw AsyncTask; the page body reaches the UI through handler, and the returned value is
     * always an empty string.
     */
    class FetchPageTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the background thread; params are URL, HTTP method and User-Agent. When the read
         * fails, or setup throws an IOException, the body posted to handler is empty.
         */
        protected String downloadPage(String... params) {
            //Here is downloading page content
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            String output = "";
            StringBuilder content = new StringBuilder("");
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The method name is upper-cased, so "get" becomes GET.
                urlConnection.setRequestMethod(params[1].toUpperCase());
                // 15000 ms, that is 15 seconds, for connecting and for each read.
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestProperty("User-Agent", params[2]);
                urlConnection.setUseCaches(false);
                try {
                    //read response
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine strips line ends, so a newline is added back after each line.
                        content.append(line + "\n");
                    }
                    bufferedReader.close();
                } catch (Exception x) {
                    // A failed read posts an empty result at once and returns; the finally block
                    // still disconnects.
                    handler.obtainMessage(0, "").sendToTarget();
                    return "";
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached after a good read, or after an IOException during setup, when content is
            // still empty.
            output = content.toString();

            //Here we will handle final text and pass back to main thread :) #########################################
            handler.obtainMessage(0, output).sendToTarget();
            //////////////////////////////////////////////////////////////////////////////

            return "";
        }

        /**
         * Called from onPostExecute with the always-empty result; it only passes it to the base
         * class.
         */
        protected void onResult(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }
    }
}
