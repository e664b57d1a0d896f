/*
 * Holds one feed item's fields and moves them between activities as a Parcelable, including an
 * already decoded Bitmap. The Parcel constructor reads the fields in exactly the order that
 * writeToParcel writes them, and CREATOR is the entry point Android uses to rebuild an Article.
 * compareTo orders by pubDate descending, so sorting a list puts the latest item first.
 */
package ralnotia.maluweb.android.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One feed item. It travels to ArticleActivity as a Parcelable extra, together with the image that
 * the list has already loaded. Sorting puts the newest first.
 */
public class Article implements Parcelable, Comparable<Article> {

    private String title;
    private String link;
    private long pubDate;
    private String printableDate;
    private String creator;
    private String description;
    /**
     * Starts as an empty list because the Parcel constructor fills this existing list with
     * readStringList instead of assigning a new one.
     */
    private List<String> categories = new ArrayList<>();
    private String timeString;
    private String contentEncoded;
    private String imageLink;
    private Bitmap image;

    public Article() {
    }

    /**
     * Each read must match the type and position of its write in writeToParcel; a new field has to
     * go in at the same place in both methods, or every later field is read from the wrong bytes.
     */
    protected Article(Parcel in) {
        title = in.readString();
        link = in.readString();
        pubDate = in.readLong();
        printableDate = in.readString();
        creator = in.readString();
        description = in.readString();
        in.readStringList(categories);
        timeString = in.readString();
        contentEncoded = in.readString();
        imageLink = in.readString();
        // The Bitmap class loader is passed so the parcelled image can be rebuilt; a null image
        // written by writeParcelable comes back as null, which hasImage then reports as false.
        image = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeLong(pubDate);
        dest.writeString(printableDate);
        dest.writeString(creator);
        dest.writeString(description);
        dest.writeStringList(categories);
        dest.writeString(timeString);
        dest.writeString(contentEncoded);
        dest.writeString(imageLink);
        dest.writeParcelable(image, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Compares the other article's date against this one, reversing the natural order: with this
     * at 2000 and another at 1000, Long.compare(1000, 2000) is negative, so this newer article
     * sorts first. Equal dates give 0.
     */
    @Override
    public int compareTo(Article another) {
        return Long.compare(another.pubDate, pubDate);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getPrintableDate() {
        return printableDate;
    }

    public void setPrintableDate(String printableDate) {
        this.printableDate = printableDate;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public String getContentEncoded() {
        return contentEncoded;
    }

    public void setContentEncoded(String contentEncoded) {
        this.contentEncoded = contentEncoded;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean hasImage() {
        return image != null;
    }
}
