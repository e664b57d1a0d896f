/*
 * Robolectric tests of the feed list in MainActivity, with the sample feed served by the feed
 * rule. A per-test ActivityController lets a test set the activity up and later deliver new
 * intents to it. waitForRows pumps the main looper until the adapter holds the expected count and
 * the swipe spinner has stopped. scrollToEnd scrolls far past the last row, checks that a page
 * load started, and waits for that load. The tests cover ordering and day headers, paging, pull to
 * refresh, search, a recreated view, a parse finishing after the feed is left, and the
 * unreachable-feed dialog.
 */
package ralnotia.maluweb.android;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import ralnotia.maluweb.android.adapters.StickyRecyclerHeadersAdapter;
import ralnotia.maluweb.android.fragments.MainFragment;
import ralnotia.maluweb.android.fragments.WebFragment;
import ralnotia.maluweb.android.models.Article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ralnotia.maluweb.android.FeedStandIn.pumpUntil;
import static ralnotia.maluweb.android.FeedStandIn.titles;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Rule
    public FeedStandIn feed = new FeedStandIn();

    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;

    private MainActivity start(int rows) {
        activity = controller.setup().get();
        waitForRows(rows);
        return activity;
    }

    private void waitForRows(int rows) {
        // Checking the spinner as well keeps a wait from returning while a load that leaves the
        // count unchanged is still running.
        pumpUntil(() -> list().getAdapter().getItemCount() == rows && !swipe().isRefreshing());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.main_list_view);
    }

    private SwipeRefreshLayout swipe() {
        return (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
    }

    /** Scrolls to the last row, as the user does, and waits until the page it asks for is in. */
    private void scrollToEnd() {
        // 100000 pixels overshoots any page, so the list reaches its last row; the spinner must
        // already be on right after the scroll, which means the next-page load starts from the
        // scroll itself.
        list().scrollBy(0, 100000);
        assertTrue(swipe().isRefreshing());
        pumpUntil(() -> !swipe().isRefreshing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browseShowsFirstPageNewestFirstUnderDayHeaders() throws Exception {
        start(10);
        List<String> titles = titles(activity);
        assertEquals(Arrays.asList("Sole su tutta la regione", "Il mercato di Natale apre in piazza",
                "Derby in notturna allo stadio", "Nuova stagione al teatro comunale",
                "Pioggia in arrivo nel fine settimana", "Lavori sulla strada provinciale"), titles.subList(0, 6));

        View first = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sole su tutta la regione", text(first, R.id.list_view_text));
        // The expected hour is the item's RFC 822 date from the feed, reformatted as HH:mm in the
        // default time zone.
        String hour = new SimpleDateFormat("HH:mm").format(
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse("Wed, 16 Dec 2026 09:30:00 +0000"));
        assertEquals(hour, text(first, R.id.list_view_date));
        assertEquals("Sole su tutta la regione & altro, in breve.", text(first, R.id.list_view_description));
        ImageView image = (ImageView) first.findViewById(R.id.list_view_image);
        pumpUntil(() -> image.getDrawable() != null);

        // The header adapter is driven by hand: binding position 0 yields the day label, and equal
        // header ids group the first two rows under one day while the third row starts another.
        StickyRecyclerHeadersAdapter adapter = (StickyRecyclerHeadersAdapter) list().getAdapter();
        StickyRecyclerHeadersAdapter.HeaderRecyclerViewHolder header = adapter.onCreateHeaderViewHolder(list());
        adapter.onBindHeaderViewHolder(header, 0);
        assertEquals("mercoledì 16 dicembre 2026", ((TextView) header.itemView).getText().toString());
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertTrue(adapter.getHeaderId(1) != adapter.getHeaderId(2));

        // 12 December and 13 November have the same month plus day, yet are different days.
        Article december = new Article();
        december.setPubDate(new DateTime(2026, 12, 12, 10, 0).getMillis());
        Article november = new Article();
        november.setPubDate(new DateTime(2026, 11, 13, 10, 0).getMillis());
        // A fresh adapter over two hand-built articles checks the header id apart from the served
        // feed.
        adapter = new StickyRecyclerHeadersAdapter(activity, Arrays.asList(december, november));
        assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        start(10);
        scrollToEnd();
        waitForRows(12);
        // A set of 12 distinct titles proves that the appended page repeated nothing from page
        // one.
        assertEquals(12, new HashSet<>(titles(activity)).size());
        assertEquals("Mostra fotografica in biblioteca", titles(activity).get(11));
    }

    @Test
    public void pullToRefreshReplacesTheListWithPageOneAfterPaging() {
        start(10);
        scrollToEnd();
        waitForRows(12);

        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        // The spinner is set and onRefresh is called directly, as the swipe gesture would do, so
        // waitForRows follows the reload to its end.
        swipe().setRefreshing(true);
        fragment.onRefresh();
        // Dropping from 12 rows back to 10 shows that the first page replaces the list instead of
        // being appended to it.
        waitForRows(10);
        assertEquals("Sole su tutta la regione", titles(activity).get(0));
    }

    @Test
    public void searchShowsMatchesAndClosingItShowsTheWholeFeed() {
        start(10);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // Expanding the action view first lets the later collapse act as closing a search.
        MenuItemCompat.expandActionView(search);

        // newIntent delivers the ACTION_SEARCH intent to the running activity, as the search
        // widget would.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Teatro"));
        waitForRows(3);
        assertEquals(Arrays.asList("Nuova stagione al teatro comunale", "Concerto di beneficenza in centro",
                "Mostra fotografica in biblioteca"), titles(activity));
        // Page 2 of the search is past its end: nothing more is appended.
        scrollToEnd();
        assertEquals(3, titles(activity).size());

        // Collapsing restores the whole feed, and paging must then work again, giving 12 distinct
        // rows.
        MenuItemCompat.collapseActionView(search);
        waitForRows(10);
        scrollToEnd();
        waitForRows(12);
        assertEquals(12, new HashSet<>(titles(activity)).size());
    }

    @Test
    public void searchSendsAKeywordWithSpacesWhole() {
        start(10);
        // The two-word query must reach the server as one keyword, so exactly one row matches.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "teatro comunale"));
        waitForRows(1);
        assertEquals("Nuova stagione al teatro comunale", titles(activity).get(0));
    }

    @Test
    public void aRecreatedFeedViewShowsTheArticlesAgain() {
        start(10);
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.main_fragment_container);
        // Detaching and reattaching destroys and rebuilds the fragment's view while keeping the
        // fragment itself; executePendingTransactions runs each step at once.
        manager.beginTransaction().detach(fragment).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(fragment).commit();
        manager.executePendingTransactions();

        waitForRows(10);
        // The rebuilt view must show the list again rather than leave it hidden.
        assertEquals(View.VISIBLE, swipe().getVisibility());
    }

    @Test
    public void leavingTheFeedWhileItIsParsedDoesNotCrash() {
        List<Runnable> parses = new ArrayList<>();
        // AsyncTask work is captured instead of run, so the feed parse can be held until the feed
        // screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(parses::add);
        activity = controller.setup().get();
        pumpUntil(() -> !parses.isEmpty());

        // Drawer position 1 replaces the feed fragment with a WebFragment before the held parse
        // runs; idling afterwards delivers the parse result on the main thread.
        activity.onItemClick(null, null, 1, 1);
        activity.getSupportFragmentManager().executePendingTransactions();
        parses.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof WebFragment);
    }

    private AlertDialog waitForErrorDialog() {
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unreachableFeedShowsTheReasonAndRetries() {
        // With the proxies cleared, requests go to the real host name, the feed request fails, and
        // the error dialog shows the host and a connection hint.
        feed.reachable(false);
        activity = controller.setup().get();
        AlertDialog dialog = waitForErrorDialog();
        assertEquals("Errore", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("Impossibile raggiungere feed-portal.example\nControlla la tua connessione",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());

        // The proxy is restored before the positive button is pressed, so the retry loads the
        // first page.
        feed.reachable(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(10);
    }

    @Test
    public void okOnTheErrorClosesTheApp() {
        feed.reachable(false);
        activity = controller.setup().get();
        // The negative button closes the app; finishing may be posted, so the test pumps until it
        // shows.
        waitForErrorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pumpUntil(() -> activity.isFinishing());
    }
}
