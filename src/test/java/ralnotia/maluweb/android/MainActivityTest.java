/*
 * Robolectric tests of MainActivity's toolbar, drawer and web channels. The helpers read the
 * drawer through the ListView wrapped by StickyListHeadersListView, whose children are
 * WrapperViews holding an item and an optional section header. frames idles the main looper and
 * draws the window so that drawer animations progress, and choose clicks a drawer row and then
 * runs frames. RecordingActivity logs each onFragmentLoading call before passing it on.
 */
package ralnotia.maluweb.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralnotia.maluweb.android.fragments.MainFragment;
import roboguice.inject.ContentView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Tells which loading states the activity was told of. */
    @ContentView(R.layout.activity_main)
    public static class RecordingActivity extends MainActivity {
        /**
         * Records each value in arrival order, so a test can check both the sequence and the
         * count.
         */
        final List<Boolean> loading = new ArrayList<>();

        @Override
        public void onFragmentLoading(boolean isLoading) {
            loading.add(isLoading);
            // Calling super keeps the activity's own loading handling running alongside the
            // recording.
            super.onFragmentLoading(isLoading);
        }
    }

    private static ListView drawerList(MainActivity activity) {
        return ((StickyListHeadersListView) activity.findViewById(R.id.drawer_list_view)).getWrappedList();
    }

    /** The text of each drawer row, with its section header written before the first row under it. */
    private static List<String> drawerRows(MainActivity activity) {
        ListView list = drawerList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            WrapperView row = (WrapperView) list.getChildAt(i);
            // Only the first row of a section carries its header view, so the header text lands
            // right before that row.
            if (row.hasHeader())
                rows.add("# " + ((TextView) row.getHeader().findViewById(R.id.drawer_section)).getText());
            rows.add(((TextView) row.getItem().findViewById(R.id.drawer_name)).getText().toString());
        }
        return rows;
    }

    /** Positions of the rows drawn highlighted. */
    private static List<Integer> highlighted(MainActivity activity) {
        ListView list = drawerList(activity);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The test treats a nine-patch item background as the highlighted state.
            if (((WrapperView) list.getChildAt(i)).getItem().getBackground() instanceof NinePatchDrawable)
                rows.add(i);
        }
        return rows;
    }

    /** Lets the screen run and draw for half a second, so the drawer's animations run. */
    private static void frames(MainActivity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms give 480 ms of looper time, with a full draw of the decor view after
        // each step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void choose(MainActivity activity, int position) {
        ListView list = drawerList(activity);
        // The clicked child view, its position and the same number as id are passed, matching what
        // a tap would report.
        list.performItemClick(list.getChildAt(position), position, position);
        frames(activity);
    }

    @Test
    public void startShowsTitleAndDrawerSections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Feed Portal", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // Section headers are held inside the wrapper rows, so the list has 7 children even though
        // 9 strings come back.
        assertEquals("[# Menù, Home, Video, # I nosti canali, Facebook, Twitter, Youtube, Instagram, Pinterest]",
                drawerRows(activity).toString());
    }

    @Test
    public void channelsShowTheirPageAndHomeBringsTheFeedAndSearchBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames(activity);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // At start the first drawer row, which shows the feed, is highlighted.
        assertEquals(Arrays.asList(0), highlighted(activity));

        // Position 2 is the third item row, since headers sit inside the wrapper rows, and it
        // loads that channel's URL constant; the search item hides while a web page is shown.
        choose(activity, 2);
        WebView web = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
        assertEquals(MainActivity.URL_FACEBOOK, shadowOf(web).getLastLoadedUrl());
        assertFalse(search.isVisible());
        assertEquals(Arrays.asList(2), highlighted(activity));

        // Choosing position 0 puts MainFragment back, restores the search item and moves the
        // highlight back to the first row.
        choose(activity, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof MainFragment);
        assertTrue(search.isVisible());
        assertEquals(Arrays.asList(0), highlighted(activity));
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The first back press only closes the open drawer and leaves the activity running; the
        // second one finishes it.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPageLoadingIsToldToTheActivity() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        choose(activity, 1);
        WebView web = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
        assertEquals(MainActivity.URL_VIDEO, shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView renders nothing: the test plays the engine that reports the load.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each callback reaches the activity through the fragment's listener, so true and then
        // false are recorded in call order.
        client.onPageStarted(web, MainActivity.URL_VIDEO, null);
        assertEquals(Arrays.asList(true), activity.loading);
        client.onPageFinished(web, MainActivity.URL_VIDEO);
        assertEquals(Arrays.asList(true, false), activity.loading);
    }
}
