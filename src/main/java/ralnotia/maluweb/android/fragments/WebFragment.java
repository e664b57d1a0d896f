/*
 * Hosts a single WebView that loads the URL given to newInstance, with JavaScript enabled, and
 * reports page loads to the activity it is attached to. onAttach requires that activity to
 * implement OnFragmentInteractionListener and keeps it until onDetach. The WebViewClient set in
 * onCreateView calls onFragmentLoading(true) when a page starts and onFragmentLoading(false) when
 * it finishes.
 */
package ralnotia.maluweb.android.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, such as a channel of the drawer, and tells the host activity while it loads.
 */
public class WebFragment extends Fragment {

    private static final String ARG_URL = "url";

    private OnFragmentInteractionListener mListener;

    /**
     * The URL goes into the arguments bundle rather than a field, so it is still there when the
     * framework rebuilds the fragment through the empty constructor.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public WebFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view, and the host is told when a page starts and finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener is null after onDetach, so a page event arriving later is dropped
                // instead of reaching an activity that is gone.
                if (mListener != null)
                    mListener.onFragmentLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null)
                    mListener.onFragmentLoading(false);
            }
        });
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming that host.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
