package ralnotia.maluweb.android.stickyrecyclerheaders;

import android.support.v7.widget.RecyclerView;

/**
 * The sticky headers library's adapter type, under the name the project uses.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder>
        extends com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter<VH> {
}
