/*
 * Adapter that feeds a RecyclerView with a list of articles and also serves the sticky date
 * headers drawn above the rows. Each row shows title, time, description and a round image that the
 * shared image loader fetches, caches and then stores back on the article. Rows are grouped under
 * one header per calendar day, and each header shows the article's printable date. A tap opens the
 * article screen with the article as an extra, and a long press shows a short toast. The list is
 * the caller's own object, so the caller changes it and then calls notifyDataSetChanged.
 */
package ralnotia.maluweb.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import ralnotia.maluweb.android.ArticleActivity;
import ralnotia.maluweb.android.R;
import ralnotia.maluweb.android.models.Article;

import org.joda.time.DateTime;

public class StickyRecyclerHeadersAdapter extends RecyclerView.Adapter<StickyRecyclerHeadersAdapter.MyViewHolder> implements ralnotia.maluweb.android.stickyrecyclerheaders.StickyRecyclerHeadersAdapter<StickyRecyclerHeadersAdapter.HeaderRecyclerViewHolder> {

    /**
     * Used to start the article screen and show toasts, and to configure the image loader.
     */
    private Context mContext;
    /**
     * Not a copy: rows and headers read this exact list by position, so its size and order are
     * what the RecyclerView sees.
     */
    private List<Article> mItems;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    public StickyRecyclerHeadersAdapter (Context context, List<Article> items) {
        mItems = items;
        mContext = context;

        // getInstance returns one loader per process, so every adapter shares it and its caches.
        mImageLoader = ImageLoader.getInstance();

        // The loader is initialised here, before displayImage is first called in onBindViewHolder.
        ImageLoaderConfiguration ilc = new ImageLoaderConfiguration.Builder(mContext).build();
        mImageLoader.init(ilc);

        // Images are cached in memory and on disk, and EXACTLY scales each decoded bitmap down to
        // the size of its target view.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    public long getHeaderId(int position) {

        Article item = mItems.get(position);

        // Joda reads the timestamp in the device's default time zone, so the day each header
        // stands for follows that zone.
        DateTime date = new DateTime(item.getPubDate());
        // The id is the date as yyyymmdd. For example, 10 March 2026 gives 20260310.
        // Adjacent articles from the same day therefore share one header.
        return date.getYear() * 10000 + date.getMonthOfYear() * 100 + date.getDayOfMonth();
    }

    @Override
    public void onBindHeaderViewHolder(HeaderRecyclerViewHolder headerViewHolder, int position) {

        // The decoration passes a row position, and the header takes its text from the article at
        // that position.
        Article item = mItems.get(position);

        headerViewHolder.mHeader.setText(item.getPrintableDate());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {

        // Final so the anonymous listener below can reach it.
        final Article item = mItems.get(position);

        myViewHolder.mTitle.setText(item.getTitle());
        myViewHolder.mDate.setText(item.getTimeString());
        myViewHolder.mDescription.setText(item.getDescription());

        // The image loads asynchronously; only completion is acted on, and the other callbacks are
        // left empty.
        mImageLoader.displayImage(item.getImageLink(), myViewHolder.mImage, mOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The bitmap stays reachable through the article for as long as the list holds it.
                item.setImage(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public HeaderRecyclerViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // Inflated against the parent for its layout params but not attached to it.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.recycler_view_header, viewGroup, false);

        return new HeaderRecyclerViewHolder (itemView);
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.listview_item, viewGroup, false);

        // Each holder gets its own callback, and the position it reports at click time indexes
        // mItems.
        return new MyViewHolder(itemView, new MyViewHolder.OnHolderClick() {

            @Override
            public void onClick(View view, int position) {

                Article item = mItems.get(position);

                Intent intent = new Intent(mContext, ArticleActivity.class);
                // The whole Article goes into the intent under the key "photo", so Article must be
                // Parcelable or Serializable.
                intent.putExtra("photo", item);
                // The fragment passes its activity as mContext, so starting an activity needs no
                // extra flags.
                mContext.startActivity(intent);
            }

            @Override
            public void onLongClick(View view) {

                Toast.makeText(mContext, "onLongClick", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener{

        protected TextView mTitle;
        protected CircleImageView mImage;
        protected TextView mDate;
        protected TextView mDescription;
        protected OnHolderClick mHolderClick;

        public interface OnHolderClick {
            void onClick(View v, int clickedItemPosition);
            void onLongClick(View v);
        }

        /**
         * Used alone, this leaves mHolderClick null and registers no listeners; only the
         * two-argument constructor gives a clickable row.
         */
        public MyViewHolder(View itemView) {

            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.list_view_text);
            mImage = (CircleImageView) itemView.findViewById(R.id.list_view_image);
            mDate = (TextView) itemView.findViewById(R.id.list_view_date);
            mDescription = (TextView) itemView.findViewById(R.id.list_view_description);
        }

        public MyViewHolder(View itemView, OnHolderClick holderClick) {

            // Views are looked up first, then the listeners are registered.
            this(itemView);

            mHolderClick = holderClick;

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {

            mHolderClick.onLongClick(v);

            // Returning true consumes the long press, so no click follows on release.
            return true;
        }

        @Override
        public void onClick(View v) {
            // getPosition gives the row's position at the moment of the click. A row being removed
            // has no position and ignores the click.
            if (getPosition() != RecyclerView.NO_POSITION)
                mHolderClick.onClick(v, getPosition());
        }
    }

    public static class HeaderRecyclerViewHolder extends RecyclerView.ViewHolder {

        protected TextView mHeader;

        public HeaderRecyclerViewHolder (View v) {
            super(v);
            mHeader = (TextView) v.findViewById(R.id.main_list_header);
        }
    }
}
