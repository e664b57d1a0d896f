package ralnotia.maluweb.android.utils;

import android.app.Activity;

public class General {

    /**
     * Closes the app from the given activity by finishing it.
     */
    public static void exit(Activity activity) {
        activity.finish();
    }
}
