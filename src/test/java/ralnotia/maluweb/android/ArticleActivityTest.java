/*
 * Robolectric tests of the article screen, each run against the sample feed served by the feed
 * rule. firstRow starts MainActivity and waits for the first row of the first page, image
 * included. open builds an ArticleActivity from an intent and pumps the main looper until the
 * content layout is visible. article builds an Article with fixed fields around the given HTML
 * content. The tests cover the hand-off of a tapped row, fetching a header image not yet loaded, a
 * missing extra, the scroll effects, the menu actions and back, a long press, and the Parcel round
 * trip.
 */
package ralnotia.maluweb.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import ralnotia.maluweb.android.models.Article;
import ralnotia.maluweb.android.widget.PagerContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ralnotia.maluweb.android.FeedStandIn.pumpUntil;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    private static final String UPLOADS = "http://www.feed-portal.example/wp-content/uploads/";

    @Rule
    public FeedStandIn feed = new FeedStandIn();

    private MainActivity main;

    /** Starts the app and waits for the first page, with the first row's image loaded. */
    private View firstRow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_list_view);
        // The first page holds ten rows; the row image loads asynchronously, so the test also
        // waits for its drawable before the row is clicked.
        pumpUntil(() -> list.getAdapter().getItemCount() == 10);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        pumpUntil(() -> ((ImageView) row.findViewById(R.id.list_view_image)).getDrawable() != null);
        return row;
    }

    private static ArticleActivity open(Intent intent) {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        // Waiting on the content layout's visibility lets the activity's asynchronous work finish
        // before any assertion runs.
        pumpUntil(() -> activity.findViewById(R.id.article_content_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Article article(String content) {
        Article article = new Article();
        article.setTitle("Titolo");
        article.setLink("http://www.feed-portal.example/notizia-2/");
        article.setPubDate(1797064200000L);
        article.setContentEncoded(content);
        article.setImageLink(UPLOADS + "mercato.png");
        return article;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowShowsItsArticle() throws Exception {
        firstRow().performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The article travels under the extra key photo, and its image link shows that it is the
        // first row's item.
        Article article = intent.getParcelableExtra("photo");
        assertEquals(UPLOADS + "sole.png", article.getImageLink());

        // Only create() runs, with no looper pumping, so a header drawable here can only come from
        // the bitmap carried in the parcelled Article.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).create().get();
        // The image the list has loaded shows at once.
        assertNotNull(((ImageView) activity.findViewById(R.id.article_header_image)).getDrawable());
        activity = open(intent);

        assertEquals("Sole su tutta la regione", text(activity, R.id.article_title));
        assertEquals("16/12/2026", text(activity, R.id.article_date));
        // The expected hour is formatted in the same default time zone the test runs in, so the
        // check holds in any zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(article.getPubDate())), text(activity, R.id.article_hour));
        TextView content = (TextView) activity.findViewById(R.id.article_content);
        assertTrue(content.getText().toString().contains("Sole su tutta la regione: il racconto completo."));
        // U+FFFC is the object replacement character that Android's HTML-to-Spanned conversion
        // puts where an image was; the content text must contain none.
        assertFalse(content.getText().toString().contains("\uFFFC"));
        // The first link span must keep the target of the anchor in the content HTML.
        assertEquals("http://www.feed-portal.example/notizia-1/",
                ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class)[0].getURL());
        // The header image is left out of the pager: one page, the second image.
        assertEquals(1, ((PagerContainer) activity.findViewById(R.id.pager_container)).getViewPager().getAdapter().getCount());
    }

    @Test
    public void photoNotYetLoadedIsFetchedAndAnArticleWithoutMoreImagesHidesThePager() {
        ArticleActivity activity = open(new Intent().putExtra("photo",
                article("<p><img src=\"" + UPLOADS + "mercato.png\" /></p><p>Testo</p>")));
        ImageView photo = (ImageView) activity.findViewById(R.id.article_header_image);
        // Here the Article carries no bitmap, so the header image appears only after it is fetched
        // through the feed rule's proxy; the content holds only the header image, so the pager
        // ends up GONE.
        pumpUntil(() -> photo.getDrawable() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.pager_container).getVisibility());
    }

    @Test
    public void withoutAnArticleTheScreenCloses() {
        // Built with no intent extras, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(ArticleActivity.class).create().get().isFinishing());
    }

    @Test
    public void scrollingFadesTheToolbarInAndMovesThePhotoAtHalfSpeed() {
        ArticleActivity activity = open(new Intent().putExtra("photo", article("<p>Testo</p>")));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ImageView photo = (ImageView) activity.findViewById(R.id.article_header_image);
        // At scroll position 0 the toolbar background is fully transparent.
        assertEquals(0, toolbar.getBackground().getAlpha());

        ((ScrollView) activity.findViewById(R.id.article_scroll_view)).scrollTo(0, 60);
        // The fade spans the photo height minus the toolbar height: if that were 200, scrolling 60
        // gives (int)(60 / 200 * 255) = 76, and the photo's top moves by half the scroll, 30.
        int header = photo.getHeight() - toolbar.getHeight();
        assertEquals((int) (60f / header * 255), toolbar.getBackground().getAlpha());
        assertEquals(30, photo.getTop());
    }

    @Test
    public void shareAndOpenInBrowserCarryTheLinkAndBackCloses() throws Exception {
        ArticleActivity activity = open(new Intent().putExtra("photo", article("<p>Testo</p>")));
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_article_share));
        assertNotNull(share);
        // ActivityChooserModel is not public, so reflection reaches the model that the share
        // provider writes its intent into, under the default history file name.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Intent sent = (Intent) model.getMethod("getIntent").invoke(
                get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("http://www.feed-portal.example/notizia-2/", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The click goes through the activity's own menu handling, and the intent it starts is
        // read back from the shadow.
        shadowOf(activity).clickMenuItem(R.id.menu_article_open_in_browser);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.feed-portal.example/notizia-2/"), view.getData());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnARowShowsAToast() {
        firstRow().performLongClick();
        assertEquals("onLongClick", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleTravelsInAParcelWithItsImage() {
        Article article = article("<p>Testo</p>");
        article.setImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        Parcel parcel = Parcel.obtain();
        article.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 after writing, or createFromParcel would start
        // reading at its end.
        parcel.setDataPosition(0);
        Article copy = Article.CREATOR.createFromParcel(parcel);

        assertEquals(article.getTitle(), copy.getTitle());
        assertEquals(article.getPubDate(), copy.getPubDate());
        assertEquals(article.getContentEncoded(), copy.getContentEncoded());
        assertEquals(article.getImageLink(), copy.getImageLink());
        // The bitmap's width of 40 surviving the trip shows that the image itself, not just its
        // link, was written.
        assertTrue(copy.hasImage());
        assertEquals(40, copy.getImage().getWidth());
    }
}
