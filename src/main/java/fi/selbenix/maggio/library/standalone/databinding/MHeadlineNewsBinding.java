/*
 * Binds the m_headline_news layout: a date TextView, an image and a BalancedTextView title under a
 * PercentRelativeLayout root. inflate creates the view tree and bind resolves each child by ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;

import androidx.viewbinding.ViewBindings;

public final class MHeadlineNewsBinding {
    private final PercentRelativeLayout rootView;
    public final TextView mNewsDate;
    public final ImageView mNewsImage;
    public final BalancedTextView mNewsTitle;

    private MHeadlineNewsBinding(PercentRelativeLayout rootView, TextView mNewsDate, ImageView mNewsImage, BalancedTextView mNewsTitle) {
        this.rootView = rootView;
        this.mNewsDate = mNewsDate;
        this.mNewsImage = mNewsImage;
        this.mNewsTitle = mNewsTitle;
    }

    public PercentRelativeLayout getRoot() {
        return this.rootView;
    }

    public static MHeadlineNewsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is given to the inflater only to supply layout parameters. Attaching is done
     * afterwards so that bind still receives the new root, which requires a non-null parent when
     * attachToParent is true.
     */
    public static MHeadlineNewsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_headline_news, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Children are looked up in the order date, image, title, and missingId is updated at each
     * failed step, so the error names the first one absent. For example, with the image missing
     * the title is never searched and m_news_image is reported. A root that is not a
     * PercentRelativeLayout fails the cast with ClassCastException.
     */
    public static MHeadlineNewsBinding bind(View rootView) {
        int missingId = R.id.m_news_date;
        TextView mNewsDate = ViewBindings.findChildViewById(rootView, R.id.m_news_date);
        if (mNewsDate != null) {
            int imageId = R.id.m_news_image;
            ImageView mNewsImage = ViewBindings.findChildViewById(rootView, R.id.m_news_image);
            if (mNewsImage != null) {
                int titleId = R.id.m_news_title;
                BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, R.id.m_news_title);
                if (mNewsTitle != null) {
                    return new MHeadlineNewsBinding((PercentRelativeLayout) rootView, mNewsDate, mNewsImage, mNewsTitle);
                }
                missingId = titleId;
            } else {
                missingId = imageId;
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
