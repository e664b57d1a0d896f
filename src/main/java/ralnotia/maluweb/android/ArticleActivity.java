/*
 * Shows one article passed in the launching intent: a header image, the title, the publication
 * date and time, the HTML body, and a pager of the body's images. onCreate shows or downloads the
 * header image, sets up the toolbar and scroll listener, and starts BuildViews. BuildViews parses
 * the HTML off the UI thread, collects the image URLs for the pager, and then fills the text
 * views. Each scroll calls onScroll, which fades the toolbar in and moves the header image at half
 * the scroll speed. mMainImage and mMainImageLink are shared with the pager adapter, so a page
 * whose URL matches the header link reuses the header bitmap.
 */
package ralnotia.maluweb.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import ralnotia.maluweb.android.models.Article;
import ralnotia.maluweb.android.widget.ObservableScrollView;
import ralnotia.maluweb.android.widget.OnScrollChangedCallback;
import ralnotia.maluweb.android.widget.PagerContainer;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_article)
public class ArticleActivity extends RoboActionBarActivity implements OnScrollChangedCallback{


    @InjectView(R.id.toolbar) private Toolbar mToolbar;
    private Drawable mActionBarBackgroundDrawable;

    @InjectView(R.id.article_scroll_view) private ObservableScrollView mScrollView;

    private int mLastDampedScroll;

    @InjectView(R.id.article_header_image) private ImageView mPhoto;
    @InjectView(R.id.article_content) private TextView mContent;
    @InjectView(R.id.article_title) private TextView mTitle;
    @InjectView(R.id.article_date) private TextView mDate;
    @InjectView(R.id.article_hour) private TextView mHour;
    @InjectView(R.id.article_content_layout) private LinearLayout mArticleContentLayout;
    @InjectView(R.id.pager_container) private PagerContainer mPagerContainer;


    private Article mArticle;

    private Bitmap mMainImage;
    private String mMainImageLink = "";

    @InjectView(R.id.adViewArticle) private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, since window features must be requested before the
        // content view is set.
        this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.app_color));
        // The Article parcelable travels under the "photo" key; if it is missing, the activity
        // finishes.
        Article article = getIntent().getParcelableExtra("photo");
        //ready Adview

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The ad request is sent before the null check, so it also runs when the activity is about
        // to finish.
        mAdView.loadAd(adRequest);


        if (article == null) {
            finish();
        } else {
            mArticle = article;
            // An article that already carries a bitmap shares it and its link with the pager.
            // Otherwise Ion downloads the image and mMainImageLink stays "", so no pager URL can
            // match it.
            if(article.hasImage()){
                Log.d("App", "Image 0");
                mPhoto.setImageBitmap(article.getImage());
                mMainImage = article.getImage();
                mMainImageLink = article.getImageLink();
            }else{
                Log.d("App", "Image 1");
                Ion.with(ArticleActivity.this).load(article.getImageLink()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        mMainImage = result;
                        mPhoto.setImageBitmap(mMainImage);
                    }
                });

            }
            // The toolbar's own background drawable is kept so that updateActionBarTransparency
            // can change its alpha. This must happen before onScroll(-1, 0) below.
            mActionBarBackgroundDrawable = mToolbar.getBackground();
            mToolbar.setTitle(article.getTitle());
            setSupportActionBar(mToolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // setting on scroll listener on scroll view to apply parallax effect.
            mScrollView.setOnScrollChangedCallback(this);
            setSupportProgressBarIndeterminateVisibility(true);
            new BuildViews().execute();
            // Scroll position 0 gives ratio 0 and a damped scroll of 0. The toolbar and title
            // start fully transparent and the photo is not moved.
            onScroll(-1, 0);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_article_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        // The share intent is built once, when the menu is created, from mArticle's link.
        shareActionProvider.setShareIntent(getDefaultIntent());

        return true;

    }

    // Builds the share intent carrying the article link
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mArticle.getLink());
        return intent;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.menu_article_open_in_browser:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mArticle.getLink()));
                startActivity(browserIntent);
                break;
        }
        // Every item, including the browser item after it starts its activity, still goes to the
        // superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScroll(int l, int scrollPosition) {
        // The toolbar fades in over the header height minus the toolbar height. With a 600 px
        // photo and a 100 px toolbar that is 500 px: a scroll of 250 gives ratio 0.5, and a scroll
        // of 800 is clamped to 1. The headerHeight > 0 check avoids dividing by zero before layout
        // gives the views their heights.
        int headerHeight = mPhoto.getHeight() - mToolbar.getHeight();
        float ratio = 0;
        if (scrollPosition > 0 && headerHeight > 0)
            ratio = (float) Math.min(Math.max(scrollPosition, 0), headerHeight) / headerHeight;

        updateActionBarTransparency(ratio);
        updateParallaxEffect(scrollPosition);
    }

    @SuppressLint("NewApi")
    private void updateActionBarTransparency(float scrollRatio) {
        // Ratio 0.5 becomes alpha 127; ratio 1 becomes alpha 255, fully opaque.
        int newAlpha = (int) (scrollRatio * 255);
        mActionBarBackgroundDrawable.setAlpha(newAlpha);

        // The title fades with the same alpha as the background, using a fixed RGB color.
        mToolbar.setTitleTextColor(Color.argb(newAlpha, 54, 99, 146));
        // The drawable is only re-assigned above JELLY_BEAN. On older versions only the setAlpha
        // call above changes it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mToolbar.setBackground(mActionBarBackgroundDrawable);
        }
    }

    private void updateParallaxEffect(int scrollPosition) {
        float damping = 0.5f;         // bigger value, slower scrolling
        int dampedScroll = (int) (scrollPosition * damping);
        // mLastDampedScroll holds the offset already applied, so only the change is applied here.
        // Scrolling from 0 to 100 gives dampedScroll 50 and offset -50, which moves the photo down
        // 50 while the content moves up 100, so the photo appears to move at half speed.
        int offset = mLastDampedScroll - dampedScroll;
        mPhoto.offsetTopAndBottom(-offset);

        mLastDampedScroll = dampedScroll;
    }

    /**
     * Each page is a new ImageView that is added to the container and returned as the page key.
     * isViewFromObject therefore compares by identity, and destroyItem removes that same view.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private List<String> imageUrls;

        public MyPagerAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final String imageUrl = imageUrls.get(position);
            final ImageView imageView = new ImageView(ArticleActivity.this);
            container.addView(imageView);
            // instantiateItem is called on the UI thread, so runOnUiThread runs this block at
            // once. A URL equal to the header link reuses the header bitmap; any other URL is
            // loaded by Ion.
            ArticleActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mMainImageLink.equals(imageUrl)){
                        imageView.setImageBitmap(mMainImage);
                    }else{
                        Ion.with(imageView).load(imageUrl);
                    }

                    // Each page creation also sets the header image back to mMainImage.
                    mPhoto.setImageBitmap(mMainImage);
                }
            });
            // return the item
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    

    /**
     * Parses the article HTML in the background and returns it with all img elements stripped.
     * Pager setup is posted to the UI thread because views can only be changed there.
     */
    private class BuildViews extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... params) {
            String htmlString = mArticle.getContentEncoded();
            Document html = Jsoup.parse(htmlString);
            Elements htmlImages = html.select("img");
            final ArrayList<String> imageUrls = new ArrayList<String>();
            for (Element element : htmlImages) {
                imageUrls.add(element.attr("src"));
            }
            // The first img is treated as the header and is not shown in the pager, but every img,
            // the first included, is removed from the body. With three images, the pager shows two
            // and the body shows none.
            if (!imageUrls.isEmpty())
                imageUrls.remove(0); //remove header image
            htmlImages.remove();

            if(imageUrls.size()>0){

                final ViewPager pager = mPagerContainer.getViewPager();
                final MyPagerAdapter adapter = new MyPagerAdapter(imageUrls);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pager.setAdapter(adapter);

                        // Set offscreen page limit to at least the number of pages, so that
                        // ViewPager doesn't detroy the existing pages in its cache
                        pager.setOffscreenPageLimit(adapter.getCount());

                        // Set margin between pages
                        pager.setPageMargin(15);

                        // Turning off clipping lets pages draw outside the pager's own bounds.
                        pager.setClipChildren(false);

                    }
                });

            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no images left after the header, the pager container is hidden
                        // entirely.
                        mPagerContainer.setVisibility(View.GONE);
                    }
                });
            }
            // Jsoup's Document.toString gives the whole re-serialized document, which is rendered
            // in onPostExecute.
            return html.toString();
        }

        @Override
        protected void onPostExecute(final String result) {

            // onPostExecute already runs on the UI thread, so this runnable also runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitle.setText(mArticle.getTitle());
                    mContent.setText(Html.fromHtml(result));
                    // LinkMovementMethod makes the links rendered by Html.fromHtml respond to
                    // taps.
                    mContent.setMovementMethod(LinkMovementMethod.getInstance());

                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");
                    // The date and the hour come from the same pubDate with two patterns; a 14:05
                    // publication time shows as "14:05".
                    mDate.setText(formatter.print(mArticle.getPubDate()));

                    formatter = DateTimeFormat.forPattern("HH:mm");
                    mHour.setText(formatter.print(mArticle.getPubDate()));

                    // The spinner started in onCreate stops, and the content layout is shown only
                    // after all text is set.
                    setSupportProgressBarIndeterminateVisibility(false);
                    mArticleContentLayout.setVisibility(View.VISIBLE);
                }
             });
        }
    }
}
