/*
 * Binds the m_list_item_news_big_right_image layout: ten required child views under a
 * PercentRelativeLayout root. It follows the same inflate-then-bind path as the big-image-top
 * binding but has no visual background. It also types the summary as AppCompatTextView and the
 * text container as FrameLayout. bind returns a binding only when every child is found and
 * otherwise throws an exception naming the first one missing, so callers never see a null field.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.percentlayout.widget.PercentRelativeLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;
import fi.selbenix.maggio.library.ui.view.PerfectCenterTextView;

import androidx.viewbinding.ViewBindings;

public final class MListItemNewsBigRightImageBinding {
    private final PercentRelativeLayout rootView;
    public final TextView mNewsDate;
    public final ImageView mNewsImage;
    public final PerfectCenterTextView mNewsKicker;
    public final FrameLayout mNewsKickerContainer;
    public final ImageView mNewsNoAccessIndicator;
    public final ImageView mNewsNoAccessIndicatorWide;
    /**
     * Declared as AppCompatTextView, so the view with this ID must be of that type or a subclass,
     * or the assignment in bind throws ClassCastException.
     */
    public final AppCompatTextView mNewsSummary;
    /**
     * This field is a FrameLayout, while the big-image-top layout's text container is a
     * LinearLayout. Code handling both bindings can only treat this view through their common
     * ViewGroup type.
     */
    public final FrameLayout mNewsTextContainer;
    public final BalancedTextView mNewsTitle;
    public final FrameLayout mNewsTopSpacing;

    /**
     * Only bind calls this constructor, and only after every lookup has succeeded.
     */
    private MListItemNewsBigRightImageBinding(PercentRelativeLayout rootView, TextView mNewsDate, ImageView mNewsImage, PerfectCenterTextView mNewsKicker, FrameLayout mNewsKickerContainer, ImageView mNewsNoAccessIndicator, ImageView mNewsNoAccessIndicatorWide, AppCompatTextView mNewsSummary, FrameLayout mNewsTextContainer, BalancedTextView mNewsTitle, FrameLayout mNewsTopSpacing) {
        this.rootView = rootView;
        this.mNewsDate = mNewsDate;
        this.mNewsImage = mNewsImage;
        this.mNewsKicker = mNewsKicker;
        this.mNewsKickerContainer = mNewsKickerContainer;
        this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
        this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
        this.mNewsSummary = mNewsSummary;
        this.mNewsTextContainer = mNewsTextContainer;
        this.mNewsTitle = mNewsTitle;
        this.mNewsTopSpacing = mNewsTopSpacing;
    }

    public PercentRelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates without a parent and without attaching.
     */
    public static MListItemNewsBigRightImageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing the parent but attaching later lets the root take layout parameters from the parent
     * while bind still receives the item root. Setting attachToParent to true with a null parent
     * throws NullPointerException.
     */
    public static MListItemNewsBigRightImageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_list_item_news_big_right_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order from date to top spacing, each only after the previous one
     * succeeded, and each else branch records the failing ID. For example, with the kicker present
     * but its container absent, missingId becomes the kicker container's ID. The indicators,
     * summary, text container, title and top spacing are then never searched.
     */
    public static MListItemNewsBigRightImageBinding bind(View rootView) {
        // This starting value covers a missing date, the one failure with no else branch of its
        // own.
        int missingId = R.id.m_news_date;
        TextView mNewsDate = ViewBindings.findChildViewById(rootView, R.id.m_news_date);
        if (mNewsDate != null) {
            int imageId = R.id.m_news_image;
            ImageView mNewsImage = ViewBindings.findChildViewById(rootView, R.id.m_news_image);
            if (mNewsImage != null) {
                int kickerId = R.id.m_news_kicker;
                PerfectCenterTextView mNewsKicker = ViewBindings.findChildViewById(rootView, R.id.m_news_kicker);
                if (mNewsKicker != null) {
                    int kickerContainerId = R.id.m_news_kicker_container;
                    FrameLayout mNewsKickerContainer = ViewBindings.findChildViewById(rootView, R.id.m_news_kicker_container);
                    if (mNewsKickerContainer != null) {
                        int noAccessIndicatorId = R.id.m_news_no_access_indicator;
                        ImageView mNewsNoAccessIndicator = ViewBindings.findChildViewById(rootView, R.id.m_news_no_access_indicator);
                        if (mNewsNoAccessIndicator != null) {
                            int noAccessIndicatorWideId = R.id.m_news_no_access_indicator_wide;
                            ImageView mNewsNoAccessIndicatorWide = ViewBindings.findChildViewById(rootView, R.id.m_news_no_access_indicator_wide);
                            if (mNewsNoAccessIndicatorWide != null) {
                                int summaryId = R.id.m_news_summary;
                                AppCompatTextView mNewsSummary = ViewBindings.findChildViewById(rootView, R.id.m_news_summary);
                                if (mNewsSummary != null) {
                                    int textContainerId = R.id.m_news_text_container;
                                    FrameLayout mNewsTextContainer = ViewBindings.findChildViewById(rootView, R.id.m_news_text_container);
                                    if (mNewsTextContainer != null) {
                                        int titleId = R.id.m_news_title;
                                        BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, R.id.m_news_title);
                                        if (mNewsTitle != null) {
                                            int topSpacingId = R.id.m_news_top_spacing;
                                            FrameLayout mNewsTopSpacing = ViewBindings.findChildViewById(rootView, R.id.m_news_top_spacing);
                                            if (mNewsTopSpacing != null) {
                                                // The PercentRelativeLayout cast comes last, after
                                                // all ten children are found, so a root of the wrong
                                                // type throws ClassCastException rather than the
                                                // missing-view message.
                                                return new MListItemNewsBigRightImageBinding((PercentRelativeLayout) rootView, mNewsDate, mNewsImage, mNewsKicker, mNewsKickerContainer, mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTextContainer, mNewsTitle, mNewsTopSpacing);
                                            }
                                            missingId = topSpacingId;
                                        } else {
                                            missingId = titleId;
                                        }
                                    } else {
                                        missingId = textContainerId;
                                    }
                                } else {
                                    missingId = summaryId;
                                }
                            } else {
                                missingId = noAccessIndicatorWideId;
                            }
                        } else {
                            missingId = noAccessIndicatorId;
                        }
                    } else {
                        missingId = kickerContainerId;
                    }
                } else {
                    missingId = kickerId;
                }
            } else {
                missingId = imageId;
            }
        }
        // Reached only from a failed lookup. The message carries the full resource name of
        // missingId.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
