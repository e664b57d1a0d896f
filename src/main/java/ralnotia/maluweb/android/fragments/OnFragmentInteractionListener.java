/*
 * Callback the host activity must implement; MainFragment checks for it on attach.
 */
package ralnotia.maluweb.android.fragments;

public interface OnFragmentInteractionListener {
    public void onFragmentLoading(boolean isLoading);
}
