/*
 * Hosts a navigation drawer and swaps the content area between a feed fragment and web-page
 * fragments. createMenu builds the drawer entries in the order selectItem's switch relies on:
 * position 0 is the feed, and positions 1 to 6 each open one fixed URL in a WebFragment.
 * selectItem replaces the fragment, records the position, and shows the search action only for the
 * feed. Both search intents and collapsing the search action call the feed's getRSS, and fragments
 * report loading through onFragmentLoading, which toggles the progress indicator.
 */
package ralnotia.maluweb.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ralnotia.maluweb.android.adapters.DrawerListAdapter;
import ralnotia.maluweb.android.fragments.MainFragment;
import ralnotia.maluweb.android.fragments.OnFragmentInteractionListener;
import ralnotia.maluweb.android.fragments.WebFragment;
import ralnotia.maluweb.android.models.DrawerItem;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@ContentView(R.layout.activity_main)
public class MainActivity extends RoboActionBarActivity  implements AdapterView.OnItemClickListener, OnFragmentInteractionListener {

    /**
     * Section titles DrawerListAdapter groups entries under: Home and Video in the first section,
     * the channels in the second.
     */
    public final static String HEADER_SECTION_MAIN = "Menù";
    public final static String HEADER_SECTION_OTHER = "I nosti canali";
    /**
     * Pages opened in a WebFragment; the drawer position for each is set by selectItem's switch.
     */
    public final static String URL_FACEBOOK = "https://www.facebook.com/examplenews";
    public final static String URL_INSTAGRAM = "http://instagram.com/examplenews";
    public final static String URL_PINTEREST = "https://www.pinterest.com/examplenews/";
    public final static String URL_TWITTER = "https://twitter.com/examplenews";
    public final static String URL_VIDEO = "http://www.dailymotion.com/examplenews";
    public final static String URL_YOUTUBE = "https://www.youtube.com/user/examplenews";
    @InjectView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    @InjectView(R.id.drawer_list_view) StickyListHeadersListView mDrawerListView;
    ActionBarDrawerToggle mDrawerToggle;
    @InjectView(R.id.toolbar) Toolbar mToolbar;

    private Fragment mCurrentFragment;
    private DrawerListAdapter mDrawerAdapter;
    /**
     * Index of the fragment shown. It starts at -10, which no real position equals, so the first
     * selectItem(0) always replaces the content.
     */
    private int mSelectedItem = -10;
    /**
     * Set in onCreateOptionsMenu, which runs after onCreate, so it is still null during the first
     * selectItem call.
     */
    private MenuItem mSearchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar.setBackgroundColor(getResources().getColor(android.R.color.white));
        // A separate TextView in the toolbar layout draws the title, because the action bar's own
        // title is turned off below.
        TextView toolbarTitle = (TextView) mToolbar.getRootView().findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.app_name));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Links the toolbar's home button to the drawer, and as the drawer listener keeps the
        // indicator in step with swipes.
        mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,mToolbar,R.string.app_name,R.string.app_name);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerAdapter = new DrawerListAdapter(this,createMenu());

        mDrawerListView.setAdapter(mDrawerAdapter);
        mDrawerListView.setOnItemClickListener(this);

        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // that was showing.
        if(savedInstanceState == null)
            selectItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToolbar.setBackgroundColor(getResources().getColor(android.R.color.white));
        mDrawerListView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem,new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search reloads page 1 of the feed with an empty query.
                if(mCurrentFragment != null && mCurrentFragment instanceof MainFragment)
                    ((MainFragment)mCurrentFragment).getRSS("",1,true);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; other items go to the
        // superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's open state after the activity's state has
        // been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // already closed.
        if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawers();
        else
            super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        // Picking the position already shown skips the fragment swap but still closes the drawer.
        if(position != mSelectedItem){
            mDrawerAdapter.mSelectedItem = position;
            mDrawerAdapter.notifyDataSetChanged();
            boolean searchEnabled = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Cases must follow createMenu's order: 0 is Home, 1 is Video, then the five channels.
            // Any other position falls back to the feed.
            switch (position){
                case 0:
                    mCurrentFragment = new MainFragment();
                    searchEnabled = true;
                    break;
                case 1:
                    mCurrentFragment = WebFragment.newInstance(URL_VIDEO);
                    break;
                case 2:
                    mCurrentFragment = WebFragment.newInstance(URL_FACEBOOK);
                    break;
                case 3:
                    mCurrentFragment = WebFragment.newInstance(URL_TWITTER);
                    break;
                case 4:
                    mCurrentFragment = WebFragment.newInstance(URL_YOUTUBE);
                    break;
                case 5:
                    mCurrentFragment = WebFragment.newInstance(URL_INSTAGRAM);
                    break;
                case 6:
                    mCurrentFragment = WebFragment.newInstance(URL_PINTEREST);
                    break;
                default:
                    mCurrentFragment = new MainFragment();
                    break;
            }
            // An expanded search is collapsed before the swap, and the search action is hidden for
            // web pages.
            if(mSearchMenuItem != null){
                if(mSearchMenuItem.isActionViewExpanded())
                    mSearchMenuItem.collapseActionView();
                mSearchMenuItem.setVisible(searchEnabled);
            }
            // replace removes whatever fragment is already in the container, so only one content
            // fragment is attached at a time.
            fragmentManager.beginTransaction().replace(R.id.main_fragment_container,mCurrentFragment).commit();
            mDrawerListView.setItemChecked(position,true);
            mSelectedItem = position;
        }
        mDrawerLayout.closeDrawer(mDrawerListView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Only search intents are handled, and only while the feed is showing. The query is passed
        // with the same page and flag arguments the collapse reload uses.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())){
            String query = intent.getStringExtra(SearchManager.QUERY);
            if(mCurrentFragment != null && mCurrentFragment instanceof MainFragment)
                ((MainFragment)mCurrentFragment).getRSS(query,1,true);
        }
    }

    @Override
    public void onFragmentLoading(boolean isLoading) {
        if(isLoading)
            setSupportProgressBarIndeterminateVisibility(true);
        else
            setSupportProgressBarIndeterminateVisibility(false);
    }

    private List<DrawerItem> createMenu(){
        List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
        drawerItems.add(new DrawerItem("Home", getResources().getDrawable(R.drawable.ic_home), HEADER_SECTION_MAIN));
        drawerItems.add(new DrawerItem("Video",getResources().getDrawable(R.drawable.ic_video),HEADER_SECTION_MAIN));
        drawerItems.add(new DrawerItem("Facebook",getResources().getDrawable(R.drawable.facebook),HEADER_SECTION_OTHER));
        drawerItems.add(new DrawerItem("Twitter",getResources().getDrawable(R.drawable.twitter),HEADER_SECTION_OTHER));
        drawerItems.add(new DrawerItem("Youtube",getResources().getDrawable(R.drawable.youtube),HEADER_SECTION_OTHER));
        drawerItems.add(new DrawerItem("Instagram",getResources().getDrawable(R.drawable.instagram),HEADER_SECTION_OTHER));
        drawerItems.add(new DrawerItem("Pinterest",getResources().getDrawable(R.drawable.pinterest),HEADER_SECTION_OTHER));
        return drawerItems;
    }
}
