/*
 * Supplies the rows and section headers of a sticky-header navigation list from a list of
 * DrawerItem. getView and getHeaderView each inflate a layout only when no recycled view is passed
 * in, and otherwise reuse the holder stored in the view's tag. getHeaderId turns each item's
 * header name into a number, and the list groups rows by that number. The row at mSelectedItem is
 * drawn with the pressed background.
 */
package ralnotia.maluweb.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ralnotia.maluweb.android.R;
import ralnotia.maluweb.android.models.DrawerItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DrawerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private List<DrawerItem> mItems;
    /**
     * Public so callers can set it directly. It defaults to 0, so the first row is highlighted
     * until a caller sets another position.
     */
    public int mSelectedItem;

    public DrawerListAdapter (Context context, List<DrawerItem> items) {
        mContext = context;
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        DrawerItem item = mItems.get(position);

        // A new view gets a holder stored as its tag. A recycled view hands back that same holder,
        // so findViewById runs only once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImage = (ImageView) convertView.findViewById(R.id.drawer_image);
            viewHolder.mName = (TextView) convertView.findViewById(R.id.drawer_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a background because a recycled view may still carry the pressed
        // background from the position it showed before.
        if (position == mSelectedItem) {
            convertView.setBackgroundResource(R.drawable.abc_list_pressed_holo_light);
        } else {
            convertView.setBackgroundResource(R.drawable.abc_list_selector_holo_light);
        }

        viewHolder.mImage.setImageDrawable(item.getImage());
        viewHolder.mName.setText(item.getName());

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        DrawerItem item = mItems.get(position);
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_header, parent, false);
            holder.mSection = (TextView) convertView.findViewById(R.id.drawer_section);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Every header view shows the header name of the item at the given position.
        holder.mSection.setText(item.getHeaderName());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // The id is the sum of the name's character codes, so it depends only on which characters
        // occur and not on their order. For example, "Ab" gives 65 + 98 = 163.
        DrawerItem item = mItems.get(position);
        String stringHeader = item.getHeaderName();

        char[] chars = stringHeader.toCharArray();
        long value = 0;

        for(int i = 0; i < chars.length; i++) {
            value = value + chars[i];
        }

        return value;
    }

    /**
     * Caches the header's text view in the header view's tag.
     */
    private static class HeaderViewHolder {
        public TextView mSection;
    }

    /**
     * Caches a row's image and text views in the row view's tag.
     */
    private static class ViewHolder {
        public ImageView mImage;
        public TextView mName;
    }
}
