package ralnotia.maluweb.android;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serves stubs/sample/feed.xml through the feed server stand-in for one test and points the app's
 * HTTP clients at it.
 */
public class FeedStandIn extends ExternalResource {

    private FeedServer mServer;

    @Override
    protected void before() throws Exception {
        mServer = new FeedServer(Paths.get("stubs/sample/feed.xml"), 0);
        reachable(true);
    }

    @Override
    protected void after() {
        mServer.stop();
        reachable(false);
    }

    /** Points Ion and the image loader at the stand-in, or lets them look the real host up. */
    public void reachable(boolean reachable) {
        if (reachable) {
            Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("127.0.0.1", mServer.getPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        } else {
            Ion.getDefault(RuntimeEnvironment.getApplication()).configure().disableProxy();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Runs the main looper until done holds, while Ion's, AsyncTask's and the loader's threads work. */
    public static void pumpUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The titles of all rows of the feed list, bound by its own adapter. */
    public static List<String> titles(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_list_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.list_view_text)).getText().toString());
        }
        return titles;
    }
}
