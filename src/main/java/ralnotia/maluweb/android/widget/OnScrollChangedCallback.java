package ralnotia.maluweb.android.widget;

/**
 * Told by ObservableScrollView each time its scroll position changes.
 */
public interface OnScrollChangedCallback {
    void onScroll(int l, int t);
}
