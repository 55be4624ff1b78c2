package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import fi.selbenix.maggio.library.news.model.NewsAsset;
import fi.selbenix.maggio.library.news.model.NewsPhoto;
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle;

/**
 * One article of a section front feed, as the feed JSON describes it (Gson, snake_case keys).
 * The article body itself is fetched separately: from [contentExternalUrl] when set, otherwise
 * by [publisherId] and [contentHash] from the remote articles service.
 */
public class NewsArticle implements NewsItem, Parcelable {

    /** An article goes into a parcel as its feed JSON (what it was read from). */
    public static final Creator<NewsArticle> CREATOR = new Creator<NewsArticle>() {
        @Override
        public NewsArticle createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), NewsArticle.class);
        }

        @Override
        public NewsArticle[] newArray(int size) {
            return new NewsArticle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public enum ImagePosition {
        @SerializedName("top") TOP,
        @SerializedName("left") LEFT,
        @SerializedName("right") RIGHT,
        @SerializedName("none") NONE,
    }

    public static class ThumbnailCrop {
        @SerializedName("center_x")
        @Nullable
        public Double centerX;

        @SerializedName("center_y")
        @Nullable
        public Double centerY;
    }

    @SerializedName("id")
    public String id;

    @SerializedName("publisher_id")
    public String publisherId;

    @SerializedName("content_hash")
    @Nullable
    public String contentHash;

    @SerializedName("title")
    @Nullable
    public String title;

    @SerializedName("section_title")
    @Nullable
    public String sectionTitle;

    @SerializedName("list_group_title")
    @Nullable
    public String listGroupTitle;

    @SerializedName("list_layout_style")
    @Nullable
    private NewsListCellLayoutStyle listLayoutStyleType;

    @SerializedName("image_position")
    @Nullable
    private ImagePosition imagePosition;

    @SerializedName("list_image_url")
    @Nullable
    private String listImageUrl;

    @SerializedName("thumbnail_crop")
    @Nullable
    private ThumbnailCrop thumbnailCrop;

    @SerializedName("external_browser_url")
    @Nullable
    public String externalBrowserUrl;

    @SerializedName("content_external_url")
    @Nullable
    public String contentExternalUrl;

    @SerializedName("swipe_disabled")
    public boolean swipeDisabled;

    @SerializedName("assets")
    @Nullable
    public List<NewsAsset> assets;

    @SerializedName("photo_galleries")
    @Nullable
    public List<List<NewsPhoto>> photoGalleries;

    @SerializedName("impression_beacons")
    @Nullable
    public List<String> impressionBeacons;

    /** Set once an ASSETS download for this article has been tried (successfully or not). */
    public transient boolean assetsTriedToDownload;

    /** Set once a PHOTOS_REQUIRED_BY_HTML download for this article has been tried. */
    public transient boolean requiredImagesForHtmlTriedToDownload;

    @NonNull
    @Override
    public NewsItemType getItemType() {
        return NewsItemType.ARTICLE;
    }

    /**
     * The article's id as a UUID: the id itself when it is one, otherwise a name-based UUID of the
     * id (stable for the same id).
     */
    @NonNull
    public UUID uuid() {
        String key = id != null ? id : publisherId + "/" + contentHash;
        try {
            return UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The list layout of the article; a feed entry without one is a small item. */
    @NonNull
    public NewsListCellLayoutStyle getListLayoutStyleType() {
        return listLayoutStyleType != null ? listLayoutStyleType : NewsListCellLayoutStyle.SMALL;
    }

    /** Where a small item shows its image; NONE when the feed does not say. */
    @NonNull
    public ImagePosition getImagePosition() {
        return imagePosition != null ? imagePosition : ImagePosition.NONE;
    }

    @Nullable
    public String getListImageUrl() {
        return listImageUrl;
    }

    @Nullable
    public ThumbnailCrop getThumbnailCrop() {
        return thumbnailCrop;
    }

    /** The body is a web page of its own rather than content of the remote articles service. */
    public boolean shouldBeLoadedFromExternalUrl() {
        return contentExternalUrl != null;
    }

    /** Neither remote content nor an external page: only a list entry. */
    public boolean isContentless() {
        return contentHash == null && contentExternalUrl == null;
    }

    public boolean hasDownloadableAssets() {
        if (assets != null && !assets.isEmpty()) {
            return true;
        }
        if (photoGalleries != null) {
            for (List<NewsPhoto> gallery : photoGalleries) {
                for (NewsPhoto photo : gallery) {
                    if (photo.getLocalName() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
