/*
 * Holds typed references to sixteen required child views of the login layout under a LinearLayout
 * root. bind finds each child beneath the root in a fixed order and throws with the first missing
 * view's resource name. The inflate methods inflate the layout without attaching it, optionally
 * add it to a parent, and then bind the inflated view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MActivityLoginBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout mBottomButtons;

    @NonNull 
    public final AppCompatEditText mEmail;

    @NonNull 
    public final AppCompatEditText mField3;

    @NonNull 
    public final AppCompatEditText mField4;

    @NonNull 
    public final AppCompatEditText mField5;

    @NonNull 
    public final AppCompatEditText mField6;

    @NonNull 
    public final TextView mGenericInformation;

    @NonNull 
    public final LinearLayout mGenericInformationContainer;

    @NonNull 
    public final TextView mGenericInformationTitle;

    /**
     * Space draws nothing, but bind still requires it like any other child.
     */
    @NonNull 
    public final Space mLoginButtonsPaddingView;

    @NonNull 
    public final ScrollView mLoginForm;

    @NonNull 
    public final LinearLayout mLoginProgress;

    @NonNull 
    public final TextView mLoginProgressText;

    @NonNull 
    public final AppCompatEditText mPassword;

    @NonNull
    public final TextView mTitle;

    @NonNull
    public final LinearLayout mTopButtons;

    /**
     * Private, so instances come only from bind, which guarantees every argument was found.
     */
    private MActivityLoginBinding(@NonNull LinearLayout rootView, 
                                  @NonNull LinearLayout mBottomButtons, 
                                  @NonNull AppCompatEditText mEmail, 
                                  @NonNull AppCompatEditText mField3, 
                                  @NonNull AppCompatEditText mField4, 
                                  @NonNull AppCompatEditText mField5, 
                                  @NonNull AppCompatEditText mField6, 
                                  @NonNull TextView mGenericInformation, 
                                  @NonNull LinearLayout mGenericInformationContainer, 
                                  @NonNull TextView mGenericInformationTitle, 
                                  @NonNull Space mLoginButtonsPaddingView, 
                                  @NonNull ScrollView mLoginForm, 
                                  @NonNull LinearLayout mLoginProgress, 
                                  @NonNull TextView mLoginProgressText, 
                                  @NonNull AppCompatEditText mPassword, 
                                  @NonNull TextView mTitle, 
                                  @NonNull LinearLayout mTopButtons) {
        this.rootView = rootView;
        this.mBottomButtons = mBottomButtons;
        this.mEmail = mEmail;
        this.mField3 = mField3;
        this.mField4 = mField4;
        this.mField5 = mField5;
        this.mField6 = mField6;
        this.mGenericInformation = mGenericInformation;
        this.mGenericInformationContainer = mGenericInformationContainer;
        this.mGenericInformationTitle = mGenericInformationTitle;
        this.mLoginButtonsPaddingView = mLoginButtonsPaddingView;
        this.mLoginForm = mLoginForm;
        this.mLoginProgress = mLoginProgress;
        this.mLoginProgressText = mLoginProgressText;
        this.mPassword = mPassword;
        this.mTitle = mTitle;
        this.mTopButtons = mTopButtons;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        // Returns the root as LinearLayout, narrowing the View return type declared by
        // ViewBinding.
        return rootView;
    }

    @NonNull
    public static MActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup sets id first, so a break leaves id naming the view that was not found and
        // the code after the block can report it.
        missingId: {
            // Lookups run in this order, so when several views are missing only the first of them
            // in this order is reported.
            id = R.id.m_bottom_buttons;
            LinearLayout mBottomButtons = ViewBindings.findChildViewById(rootView, id);
            if (mBottomButtons == null) {
                break missingId;
            }

            id = R.id.m_email;
            AppCompatEditText mEmail = ViewBindings.findChildViewById(rootView, id);
            if (mEmail == null) {
                break missingId;
            }

            id = R.id.m_field3;
            AppCompatEditText mField3 = ViewBindings.findChildViewById(rootView, id);
            if (mField3 == null) {
                break missingId;
            }

            id = R.id.m_field4;
            AppCompatEditText mField4 = ViewBindings.findChildViewById(rootView, id);
            if (mField4 == null) {
                break missingId;
            }

            id = R.id.m_field5;
            AppCompatEditText mField5 = ViewBindings.findChildViewById(rootView, id);
            if (mField5 == null) {
                break missingId;
            }

            id = R.id.m_field6;
            AppCompatEditText mField6 = ViewBindings.findChildViewById(rootView, id);
            if (mField6 == null) {
                break missingId;
            }

            id = R.id.m_generic_information;
            TextView mGenericInformation = ViewBindings.findChildViewById(rootView, id);
            if (mGenericInformation == null) {
                break missingId;
            }

            id = R.id.m_generic_information_container;
            LinearLayout mGenericInformationContainer = ViewBindings.findChildViewById(rootView, id);
            if (mGenericInformationContainer == null) {
                break missingId;
            }

            id = R.id.m_generic_information_title;
            TextView mGenericInformationTitle = ViewBindings.findChildViewById(rootView, id);
            if (mGenericInformationTitle == null) {
                break missingId;
            }

            id = R.id.m_login_buttons_padding_view;
            Space mLoginButtonsPaddingView = ViewBindings.findChildViewById(rootView, id);
            if (mLoginButtonsPaddingView == null) {
                break missingId;
            }

            id = R.id.m_login_form;
            ScrollView mLoginForm = ViewBindings.findChildViewById(rootView, id);
            if (mLoginForm == null) {
                break missingId;
            }

            id = R.id.m_login_progress;
            LinearLayout mLoginProgress = ViewBindings.findChildViewById(rootView, id);
            if (mLoginProgress == null) {
                break missingId;
            }

            id = R.id.m_login_progress_text;
            TextView mLoginProgressText = ViewBindings.findChildViewById(rootView, id);
            if (mLoginProgressText == null) {
                break missingId;
            }

            id = R.id.m_password;
            AppCompatEditText mPassword = ViewBindings.findChildViewById(rootView, id);
            if (mPassword == null) {
                break missingId;
            }

            id = R.id.m_title;
            TextView mTitle = ViewBindings.findChildViewById(rootView, id);
            if (mTitle == null) {
                break missingId;
            }

            id = R.id.m_top_buttons;
            LinearLayout mTopButtons = ViewBindings.findChildViewById(rootView, id);
            if (mTopButtons == null) {
                break missingId;
            }

            // The cast happens only after all sixteen children were found, so a root that is not a
            // LinearLayout throws ClassCastException rather than the missing-view exception.
            return new MActivityLoginBinding((LinearLayout) rootView, mBottomButtons, mEmail, mField3, mField4, mField5, mField6, mGenericInformation, mGenericInformationContainer, mGenericInformationTitle, mLoginButtonsPaddingView, mLoginForm, mLoginProgress, mLoginProgressText, mPassword, mTitle, mTopButtons);
        }
        // Example: if m_bottom_buttons and m_email are found but m_field3 is not, id stays
        // R.id.m_field3 and the message names it in package:id/m_field3 form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static MActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attaching, so the root's layout attributes are not
        // applied until the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLoginBinding inflate(@NonNull LayoutInflater inflater, 
                                                @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater build layout parameters for that parent type
        // without adding the view; the add happens separately below, and only when asked.
        View root = inflater.inflate(R.layout.m_activity_login, parent, false);
        // attachToParent true requires a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // The freshly inflated root, not parent, is bound, so lookups stay within this layout even
        // when the parent holds other views.
        return bind(root);
    }
}
