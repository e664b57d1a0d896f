package ralnotia.maluweb.android.models;

import android.graphics.drawable.Drawable;

/**
 * One drawer row: its name, its icon and the section header it is grouped under.
 */
public class DrawerItem {

    private String mName;
    private Drawable mImage;
    private String mHeaderName;

    public DrawerItem(String name, Drawable image, String headerName) {
        mName = name;
        mImage = image;
        mHeaderName = headerName;
    }

    public String getName() {
        return mName;
    }

    public Drawable getImage() {
        return mImage;
    }

    public String getHeaderName() {
        return mHeaderName;
    }
}
