package ralnotia.maluweb.android;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The text of each drawer row, with its section header written before the first row under it. */
    static List<String> drawerRows(MainActivity activity) {
        ListView list = ((StickyListHeadersListView) activity.findViewById(R.id.drawer_list_view)).getWrappedList();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            WrapperView row = (WrapperView) list.getChildAt(i);
            if (row.hasHeader())
                rows.add("# " + ((TextView) row.getHeader().findViewById(R.id.drawer_section)).getText());
            rows.add(((TextView) row.getItem().findViewById(R.id.drawer_name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void startShowsTitleAndDrawerSections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Feed Portal", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("[# Menù, Home, Video, # I nosti canali, Facebook, Twitter, Youtube, Instagram, Pinterest]",
                drawerRows(activity).toString());
    }
}
