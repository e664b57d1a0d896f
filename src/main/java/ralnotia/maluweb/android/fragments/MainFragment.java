/*
 * Shows a paged, searchable RSS feed of articles in a RecyclerView with sticky day headers and a
 * swipe-to-refresh layout. getRSS builds a query from the keyword and page, downloads the feed
 * text with Ion and passes it to LoadRssFeed, which parses the items on a background thread and
 * then appends to or replaces the shared mArticles list. The scroll listener, swipe refresh and
 * callers set the flags mIsPaging, mIsSearching, mIsRefreshing and mCanLoadMore before a fetch,
 * and onPostExecute reads them to decide whether the list is cleared and which progress view is
 * shown. mPage moves forward after every parse, so the next scroll asks for the next page. Views
 * are injected in onViewCreated, so anything that touches them needs that step to have run.
 */
package ralnotia.maluweb.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ralnotia.maluweb.android.R;
import ralnotia.maluweb.android.adapters.StickyRecyclerHeadersAdapter;
import ralnotia.maluweb.android.decoration.DividerDecoration;
import ralnotia.maluweb.android.models.Article;
import ralnotia.maluweb.android.stickyrecyclerheaders.StickyRecyclerHeadersDecoration;
import ralnotia.maluweb.android.utils.General;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class MainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    /**
     * Outlives the view: onViewCreated creates it only when null, so a recreated view keeps the
     * articles already loaded.
     */
    private List<Article> mArticles;
    /**
     * The next page to request. It starts at 1, and onPostExecute increments it after every parse,
     * even one that found nothing.
     */
    private int mPage = 1;
    /**
     * Guards against overlapping page loads: the scroll listener clears it when it starts a load,
     * and onPostExecute sets it again.
     */
    private boolean mCanLoadMore = true;
    /**
     * True while a result must be appended instead of replacing the list. Scrolling sets it, and a
     * refresh or a call from the activity clears it.
     */
    private boolean mIsPaging = false;
    /**
     * Set by getRSS whenever mKeyword is non-null, even when empty; a search result replaces the
     * list and swaps the progress bar for the list.
     */
    private boolean mIsSearching = false;
    /**
     * One-shot flag: the three-argument getRSS sets it, and getRSS consumes it to cancel paging.
     */
    private boolean mIsFromActivity = false;
    /**
     * Set by onRefresh so that a search started by a swipe does not show the full-screen progress
     * bar.
     */
    private boolean mIsRefreshing = false;
    /**
     * Null means no search. An empty string means search mode with no s parameter. It is kept
     * across calls because getRSS only overwrites it with a non-null keyword.
     */
    private String mKeyword = null;
    /**
     * The scroll state saved in onPause. When it is non-null, onViewCreated restores it instead of
     * fetching again.
     */
    private Parcelable mState;

    private StickyRecyclerHeadersAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    @InjectView(R.id.main_list_view)
    private RecyclerView mMainListView;

    @InjectView(R.id.loading_progress_bar)
    private ProgressBar mLoading;

    @InjectView(R.id.swipe_refresh_layout)
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.adView)
    private AdView mAdView;

    /**
     * Arguments go through a Bundle so they come back when the framework recreates the fragment
     * with the empty constructor.
     */
    public static MainFragment newInstance(String param1, String param2) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // inject members without views
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Taken on every pause so that a view recreated later can return to the same scroll
        // position.
        mState = mLayoutManager.onSaveInstanceState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // inject views
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

        // Kept hidden until a result arrives or a saved state is restored.
        mSwipeRefreshLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_color);


        // Changes to the items do not resize the RecyclerView itself, so it can skip that
        // measuring.
        mMainListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mMainListView.setLayoutManager(mLayoutManager);

        if (mArticles == null)
            mArticles = new ArrayList<>();
        // The adapter gets the same list object, so changes to mArticles followed by
        // notifyDataSetChanged reach the screen.
        mAdapter = new StickyRecyclerHeadersAdapter(getActivity(), mArticles);

        mMainListView.setAdapter(mAdapter);
        // The same adapter supplies both the rows and the header ids and views for the sticky
        // headers.
        mMainListView.addItemDecoration(new StickyRecyclerHeadersDecoration(mAdapter));
        mMainListView.addItemDecoration(new DividerDecoration(getActivity()));
        // Sets the fragment's single scroll listener, which drives loading of the following pages.
        mMainListView.setOnScrollListener(new EndlessScrollListener());

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // A recreated view shows the articles already loaded at the saved scroll state. Only a
        // first creation starts a fetch.
        if (mState != null) {
            mLayoutManager.onRestoreInstanceState(mState);
            mLoading.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            getRSS();
        }
    }

    /**
     * The fromActivity argument is not read: the flag is always set, so this call always starts a
     * fresh load that replaces the list.
     */
    public void getRSS (final String keyword, int page, boolean fromActivity) {
        this.mIsFromActivity = true;
        getRSS (keyword, page);
    }

    /**
     * Builds the query and starts the download. For example, keyword "roma tram" with page 3 gives
     * "?s=roma%20tram&paged=3", no keyword with page 2 gives "?paged=2", and page 1 adds no paged
     * parameter.
     */
    public void getRSS (final String keyword, int page) {

        String params = "?";
        boolean hasKeyword = false;

        // A page of -1 keeps the current mPage, as scroll paging and retry do.
        if (page != -1)
            this.mPage = page;

        // A null keyword keeps the previous one, so paging and refresh continue the same search.
        if (keyword != null)
            this.mKeyword = keyword;

        if (mKeyword != null && !mKeyword.equals(""))
            hasKeyword = true;

        // The one-shot flag is consumed here, so the next scroll can page again.
        if (mIsFromActivity) {
            mIsPaging = false;
            mIsFromActivity = false;
        }

        // True for any non-null mKeyword; an empty keyword enters search mode but adds no s
        // parameter.
        if (hasKeyword || (mKeyword!= null && mKeyword.equals(""))) {
            if (hasKeyword) {
                params = params + "s=" + Uri.encode(mKeyword.trim());
            }

            mIsSearching = true;

            // The full-screen progress bar appears only for a search that is neither a next page
            // nor a swipe refresh.
            if (!mIsPaging) {
                if (!mIsRefreshing) {
                    mLoading.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                }
            }
        } else {
            mIsSearching = false;
        }

        // After s the page needs "&" as a separator; without a keyword it follows "?" directly.
        if (hasKeyword && mPage > 1) {
            params = params + "&paged=" + mPage;
        } else if (!hasKeyword && mPage > 1) {
            params = params + "paged=" + mPage;
        }

        Ion.with(getActivity())
                .load("http://www.feed-portal.example/feed/" + params)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // A fragment detached while the feed loaded has no screen left to fill.
                        if (getActivity() == null)
                            return;
                        if (e == null) {

                            // Parsing runs off the UI thread in an AsyncTask.
                            new LoadRssFeed(result).execute();
                        } else {

                            mLoading.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);

                            String errorMessage = e.getMessage();

                            // An unknown host is replaced by a readable message; every other error
                            // shows the exception's own message.
                            if (e instanceof UnknownHostException) {
                                errorMessage = "Impossibile raggiungere feed-portal.example\nControlla la tua connessione";
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Errore")
                                    .setMessage(errorMessage)
                                    .setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                                        // Retries with the keyword first given to this call and
                                        // -1, so the same page is requested again.
                                        public void onClick(DialogInterface dialog, int id) {
                                            mLoading.setVisibility(View.VISIBLE);
                                            getRSS(keyword, -1);
                                        }
                                    })
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            General.exit(getActivity());
                                        }
                                    });

                            AlertDialog dialog = builder.create();
                            dialog.show();

                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Goes on with the current keyword and page.
     */
    private void getRSS () {
        getRSS (null, -1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that lacks the interface fail at attach, with a clear message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached activity.
        mListener = null;
    }

    @Override
    public void onRefresh() {

        mIsRefreshing = true;
        // A refresh replaces the list, also after paging.
        mIsPaging = false;

        // Page 1 restarts the list with the current keyword.
        getRSS(mKeyword, 1);
    }

    /**
     * Starts the next page load once the last row comes into view, using the fragment's layout
     * manager and flags.
     */
    public class EndlessScrollListener extends RecyclerView.OnScrollListener {
        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }


        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Example: 6 rows visible, the first visible at 14, total 20 gives 6 + 14 = 20 >= 20,
            // so a load starts.
            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

            if (mCanLoadMore) {
                // load the next page once the end of the list is visible
                if (visibleItemCount + pastVisiblesItems >= totalItemCount) {

                    // Cleared before the request, so further scroll events start no second load
                    // until onPostExecute runs.
                    mCanLoadMore = false;
                    mIsPaging = true;

                    // The swipe spinner shows that paging is in progress. It also sends
                    // onPostExecute into the branch where mIsPaging keeps the list and appends.
                    mSwipeRefreshLayout.setRefreshing(true);

                    getRSS(mKeyword, -1);
                }
            }
        }
    }

    /**
     * Turns the downloaded RSS text into sorted Article objects and merges them into the list on
     * the UI thread.
     */
    private class LoadRssFeed extends AsyncTask<Void, Void, List<Article>> {

        private String mFeed;

        public LoadRssFeed (String feed) {
            this.mFeed = feed;
        }

        @Override
        protected List<Article> doInBackground(Void... params) {

            List<Article> articles = new ArrayList<>();

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace awareness makes getName return local names and getPrefix return "dc"
                // or "content" for dc:creator and content:encoded.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                xpp.setInput(new StringReader(mFeed));
                int eventType = xpp.getEventType();

                String title = "";
                String link = "";
                Date pubDate = null;
                String creator = "";

                List<String> categories = new ArrayList<>();
                String description = "";
                String contentEncoded = "";

                // RFC 822 style pubDate. Locale.US lets English day and month names parse whatever
                // the device locale.
                final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
                DateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                // The row's 24-hour time, in the default locale and time zone.
                DateFormat sdf = new SimpleDateFormat("HH:mm");

                // Header text with full Italian day and month names.
                DateTimeFormatter format = DateTimeFormat.forPattern("EEEE dd MMMM yyyy")
                        .withLocale(Locale.ITALIAN);


                // Group 1 captures the src value of an img tag, whether single- or double-quoted.
                Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    String name = xpp.getName();
                    String prefix = xpp.getPrefix();

                    switch(eventType){
                        case XmlPullParser.START_TAG:

                            if(name.equalsIgnoreCase("title")){
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, so the next() at the loop's end moves past it.
                                title = xpp.nextText();
                            }
                            else if(name.equalsIgnoreCase("link")){
                                link = xpp.nextText();
                            }
                            else if(name.equalsIgnoreCase("pubDate")){
                                // A ParseException ends the whole loop; the articles built so far
                                // are still sorted and returned.
                                pubDate = formatter.parse(xpp.nextText());
                            }
                            else if(name.equalsIgnoreCase("creator") && prefix.equalsIgnoreCase("dc")){
                                creator = xpp.nextText();
                            }
                            else if(name.equalsIgnoreCase("description")){
                                description = xpp.nextText();
                            }
                            else if(name.equalsIgnoreCase("category")){
                                categories.add(xpp.nextText());
                            }
                            else if(name.equalsIgnoreCase("encoded") && prefix.equalsIgnoreCase("content")){
                                contentEncoded = xpp.nextText();
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            // Only the end of an item builds an Article, from the values gathered
                            // since.
                            if(name.equalsIgnoreCase("item")) {

                                Article a = new Article();
                                a.setTitle(title);
                                a.setLink(link);
                                a.setPubDate(pubDate.getTime());
                                a.setPrintableDate(format.print(pubDate.getTime()));
                                a.setCreator(creator);
                                // Example: "<p><img src=x>Hello</p>" becomes "Hello". The second
                                // pattern matches "<p>", "</p>" or any one character before p.
                                description = description.replaceAll("<img.+?>","");
                                description = description.replaceAll("<.?p>", "");
                                // Html.fromHtml decodes entities and drops the remaining tags,
                                // leaving plain text.
                                a.setDescription(Html.fromHtml(description).toString());
                                a.setCategories(categories);
                                // The next item gathers its categories in a list of its own.
                                categories = new ArrayList<>();
                                a.setTimeString(sdf.format(pubDate));
                                a.setContentEncoded(contentEncoded);

                                // A quick contains check runs before the regex; only the first
                                // matching image becomes the link.
                                if (contentEncoded.contains("img")) {

                                    Matcher m = p.matcher(contentEncoded);
                                    if (m.find()) {
                                        String imageUrl = m.group(1);
                                        if (imageUrl != null && imageUrl != "") {
                                            a.setImageLink(imageUrl);
                                        }
                                    }
                                }

                                articles.add(a);
                            }
                            break;

                        default:
                            break;
                    }
                    eventType = xpp.next();
                }

            } catch (XmlPullParserException | IOException | ParseException e) {
                e.printStackTrace();
            }

            // Sorted by Article's natural ordering.
            Collections.sort(articles);

            return articles;
        }

        @Override
        protected void onPostExecute(final List<Article> articles) {

            super.onPostExecute(articles);

            // The page moves forward and loading is enabled again even when the parse returned
            // nothing.
            mPage++;
            mCanLoadMore = true;

            // A fragment detached while the feed was parsed has no screen left to fill.
            if (getActivity() == null)
                return;

            // onPostExecute already runs on the UI thread, so runOnUiThread runs the block at
            // once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // This branch serves refresh, paging and search results; the else branch
                    // serves the first load.
                    if (mSwipeRefreshLayout.isRefreshing() || mIsSearching) {

                        if (mIsRefreshing) {
                            mIsRefreshing = false;
                        }

                        // Anything but a next page replaces the list and scrolls back to the first
                        // row.
                        if (!mIsPaging) {
                            mArticles.clear();
                            mMainListView.scrollToPosition(0);
                        }

                        mArticles.addAll(articles);
                        mAdapter.notifyDataSetChanged();

                        mSwipeRefreshLayout.setRefreshing(false);

                        if (mIsSearching) {
                            mLoading.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // First load: the articles are appended and the list replaces the progress
                        // bar.
                        mArticles.addAll(articles);
                        mAdapter.notifyDataSetChanged();
                        mLoading.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mMainListView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
}
