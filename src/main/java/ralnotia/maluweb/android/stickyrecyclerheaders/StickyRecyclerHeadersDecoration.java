package ralnotia.maluweb.android.stickyrecyclerheaders;

/**
 * The sticky headers library's decoration, under the name the project uses.
 */
public class StickyRecyclerHeadersDecoration
        extends com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration {

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        super(adapter);
    }
}
