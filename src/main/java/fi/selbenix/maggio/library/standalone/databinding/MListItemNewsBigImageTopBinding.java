/*
 * Binds the m_list_item_news_big_image_top layout, a news list item with eleven required child
 * views under a CoordinatorLayout root. inflate builds the view tree and hands it to bind, which
 * resolves each child by ID. bind either returns a binding holding all of them or throws an
 * exception naming the first one that is absent. The fields are public and final and are set once
 * in the private constructor, so callers read the views straight from the binding and never see a
 * null field.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;
import fi.selbenix.maggio.library.ui.view.PerfectCenterTextView;

import androidx.viewbinding.ViewBindings;

public final class MListItemNewsBigImageTopBinding {
    private final CoordinatorLayout rootView;
    public final TextView mNewsDate;
    public final ImageView mNewsImage;
    public final PerfectCenterTextView mNewsKicker;
    public final FrameLayout mNewsKickerContainer;
    /**
     * bind requires both indicator views, so a layout lacking either one cannot be bound.
     */
    public final ImageView mNewsNoAccessIndicator;
    public final ImageView mNewsNoAccessIndicatorWide;
    public final TextView mNewsSummary;
    /**
     * This field is typed as LinearLayout. A layout that gives this ID to another view type fails
     * with ClassCastException at the assignment in bind.
     */
    public final LinearLayout mNewsTextContainer;
    public final BalancedTextView mNewsTitle;
    public final FrameLayout mNewsTopSpacing;
    public final FrameLayout mNewsVisualBackground;

    /**
     * The constructor is private, so instances come only from bind, which passes it every view
     * already checked to be non-null.
     */
    private MListItemNewsBigImageTopBinding(CoordinatorLayout rootView, TextView mNewsDate, ImageView mNewsImage, PerfectCenterTextView mNewsKicker, FrameLayout mNewsKickerContainer, ImageView mNewsNoAccessIndicator, ImageView mNewsNoAccessIndicatorWide, TextView mNewsSummary, LinearLayout mNewsTextContainer, BalancedTextView mNewsTitle, FrameLayout mNewsTopSpacing, FrameLayout mNewsVisualBackground) {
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
        this.mNewsVisualBackground = mNewsVisualBackground;
    }

    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent, so the root takes no layout parameters from a parent and is not
     * attached to one.
     */
    public static MListItemNewsBigImageTopBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching is done by hand after inflating with attachToRoot false, so bind always receives
     * the new item root rather than the parent. attachToParent set to true needs a non-null
     * parent.
     */
    public static MListItemNewsBigImageTopBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_list_item_news_big_image_top, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup runs only if the previous one succeeded, in field order from date to visual
     * background, and each else branch records the ID that failed. For example, with the summary
     * missing, missingId becomes the summary's ID, and the text container, title, top spacing and
     * background are never searched.
     */
    public static MListItemNewsBigImageTopBinding bind(View rootView) {
        // Preset to the first ID so that a missing date, the one failure with no else branch of
        // its own, is still reported correctly.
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
                                TextView mNewsSummary = ViewBindings.findChildViewById(rootView, R.id.m_news_summary);
                                if (mNewsSummary != null) {
                                    int textContainerId = R.id.m_news_text_container;
                                    LinearLayout mNewsTextContainer = ViewBindings.findChildViewById(rootView, R.id.m_news_text_container);
                                    if (mNewsTextContainer != null) {
                                        int titleId = R.id.m_news_title;
                                        BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, R.id.m_news_title);
                                        if (mNewsTitle != null) {
                                            int topSpacingId = R.id.m_news_top_spacing;
                                            FrameLayout mNewsTopSpacing = ViewBindings.findChildViewById(rootView, R.id.m_news_top_spacing);
                                            if (mNewsTopSpacing != null) {
                                                int visualBackgroundId = R.id.m_news_visual_background;
                                                FrameLayout mNewsVisualBackground = ViewBindings.findChildViewById(rootView, R.id.m_news_visual_background);
                                                if (mNewsVisualBackground != null) {
                                                    // The cast to CoordinatorLayout throws
                                                    // ClassCastException if the layout root is another
                                                    // type, even when all eleven children were found.
                                                    return new MListItemNewsBigImageTopBinding((CoordinatorLayout) rootView, mNewsDate, mNewsImage, mNewsKicker, mNewsKickerContainer, mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTextContainer, mNewsTitle, mNewsTopSpacing, mNewsVisualBackground);
                                                }
                                                missingId = visualBackgroundId;
                                            } else {
                                                missingId = topSpacingId;
                                            }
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
        // Reached only when a lookup returned null. getResourceName turns missingId into its full
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
