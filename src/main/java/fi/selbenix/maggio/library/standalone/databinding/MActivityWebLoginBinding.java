/*
 * Binds the web login layout, a LinearLayout root holding one required WebView, so callers can
 * reach that WebView directly. inflate creates the layout without attaching it, optionally adds it
 * to a parent, and passes it to bind. bind throws with the view's resource name if the WebView is
 * absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MActivityWebLoginBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull 
    public final WebView loginWebView;

    private MActivityWebLoginBinding(@NonNull LinearLayout rootView, 
                                     @NonNull WebView loginWebView) {
        this.rootView = rootView;
        this.loginWebView = loginWebView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityWebLoginBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.login_web_view;
            WebView loginWebView = ViewBindings.findChildViewById(rootView, id);
            if (loginWebView == null) {
                break missingId;
            }

            // rootView must be a LinearLayout; any other root view type raises ClassCastException
            // here.
            return new MActivityWebLoginBinding((LinearLayout) rootView, loginWebView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static MActivityWebLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing no parent and no attach flag, which leaves the root detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityWebLoginBinding inflate(@NonNull LayoutInflater inflater, 
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // A true attachToParent with a null parent fails at addView, so callers who want
        // attachment must pass a parent.
        View root = inflater.inflate(R.layout.m_activity_web_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
