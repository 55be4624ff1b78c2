/*
 * Holds direct references to the views of the details screen layout, so callers need no repeated
 * lookups. bind looks up each required child beneath a given root and fails with the missing
 * view's resource name if any is absent. inflate inflates the layout straight into a parent and
 * binds that parent, so the binding's root is the parent itself rather than a view created by the
 * layout. There is no variant that inflates without a parent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MActivityDetailsBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final ScrollView containerView;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final LinearLayout mIssueView;

    @NonNull 
    public final TextView mName;

    @NonNull 
    public final FrameLayout mViewDetailBusyView;

    @NonNull
    public final TextView mViewDetailDescriptionText;

    @NonNull
    public final TextView mViewDetailPurchasesDescriptionText;

    @NonNull
    public final FrameLayout purchasesCardView;

    @NonNull
    public final LinearLayout purchasesLayout;

    @NonNull
    public final TextView purchasesTitle;

    @NonNull
    public final Button signInButton;

    @NonNull
    public final FrameLayout signInCardView;

    @NonNull
    public final TextView signInTitle;

    private MActivityDetailsBinding(@NonNull View rootView, 
                                    @NonNull ScrollView containerView, 
                                    @NonNull ImageView mImage, 
                                    @NonNull LinearLayout mIssueView, 
                                    @NonNull TextView mName, 
                                    @NonNull FrameLayout mViewDetailBusyView, 
                                    @NonNull TextView mViewDetailDescriptionText, 
                                    @NonNull TextView mViewDetailPurchasesDescriptionText, 
                                    @NonNull FrameLayout purchasesCardView, 
                                    @NonNull LinearLayout purchasesLayout, 
                                    @NonNull TextView purchasesTitle, 
                                    @NonNull Button signInButton, 
                                    @NonNull FrameLayout signInCardView, 
                                    @NonNull TextView signInTitle) {
        this.rootView = rootView;
        this.containerView = containerView;
        this.mImage = mImage;
        this.mIssueView = mIssueView;
        this.mName = mName;
        this.mViewDetailBusyView = mViewDetailBusyView;
        this.mViewDetailDescriptionText = mViewDetailDescriptionText;
        this.mViewDetailPurchasesDescriptionText = mViewDetailPurchasesDescriptionText;
        this.purchasesCardView = purchasesCardView;
        this.purchasesLayout = purchasesLayout;
        this.purchasesTitle = purchasesTitle;
        this.signInButton = signInButton;
        this.signInCardView = signInCardView;
        this.signInTitle = signInTitle;
    }

    @NonNull
    @Override
    public View getRoot() {
        // Returned as View, since bind accepts any root and does not cast it.
        return rootView;
    }

    @NonNull
    public static MActivityDetailsBinding bind(@NonNull View rootView) {
        // Updated before every lookup, so when a lookup breaks out of the labelled block it still
        // holds the ID that was not found.
        int id;
        // Breaking out of this block skips the constructor and falls through to the error path;
        // the only normal exit is the return at its end.
        missingId: {
            id = R.id.container_view;
            ScrollView containerView = ViewBindings.findChildViewById(rootView, id);
            if (containerView == null) {
                break missingId;
            }

            id = R.id.m_image;
            ImageView mImage = ViewBindings.findChildViewById(rootView, id);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_issue_view;
            LinearLayout mIssueView = ViewBindings.findChildViewById(rootView, id);
            if (mIssueView == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mName = ViewBindings.findChildViewById(rootView, id);
            if (mName == null) {
                break missingId;
            }

            id = R.id.m_view_detail_busy_view;
            FrameLayout mViewDetailBusyView = ViewBindings.findChildViewById(rootView, id);
            if (mViewDetailBusyView == null) {
                break missingId;
            }

            id = R.id.m_view_detail_description_text;
            TextView mViewDetailDescriptionText = ViewBindings.findChildViewById(rootView, id);
            if (mViewDetailDescriptionText == null) {
                break missingId;
            }

            id = R.id.m_view_detail_purchases_description_text;
            TextView mViewDetailPurchasesDescriptionText = ViewBindings.findChildViewById(rootView, id);
            if (mViewDetailPurchasesDescriptionText == null) {
                break missingId;
            }

            id = R.id.purchases_card_view;
            FrameLayout purchasesCardView = ViewBindings.findChildViewById(rootView, id);
            if (purchasesCardView == null) {
                break missingId;
            }

            id = R.id.purchases_layout;
            LinearLayout purchasesLayout = ViewBindings.findChildViewById(rootView, id);
            if (purchasesLayout == null) {
                break missingId;
            }

            id = R.id.purchases_title;
            TextView purchasesTitle = ViewBindings.findChildViewById(rootView, id);
            if (purchasesTitle == null) {
                break missingId;
            }

            id = R.id.sign_in_button;
            Button signInButton = ViewBindings.findChildViewById(rootView, id);
            if (signInButton == null) {
                break missingId;
            }

            id = R.id.sign_in_card_view;
            FrameLayout signInCardView = ViewBindings.findChildViewById(rootView, id);
            if (signInCardView == null) {
                break missingId;
            }

            id = R.id.sign_in_title;
            TextView signInTitle = ViewBindings.findChildViewById(rootView, id);
            if (signInTitle == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups returned a view.
            return new MActivityDetailsBinding(rootView, containerView, mImage, mIssueView, mName, mViewDetailBusyView, mViewDetailDescriptionText, mViewDetailPurchasesDescriptionText, purchasesCardView, purchasesLayout, purchasesTitle, signInButton, signInCardView, signInTitle);
        }
        // getResourceName gives the full package:id/entry name. For example, if the first four
        // views are found but m_name is not, id is still R.id.m_name and the message ends in the
        // package name followed by :id/m_name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static MActivityDetailsBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The NonNull annotation is not checked at run time, so a null parent is rejected here
        // with a named exception instead of failing inside the inflater.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // With a non-null root and no attach flag, the inflater adds the layout's views to parent,
        // so bind then finds them as parent's children.
        inflater.inflate(R.layout.m_activity_details, parent);
        return bind(parent);
    }
}
