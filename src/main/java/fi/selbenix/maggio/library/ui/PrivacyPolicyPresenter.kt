package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.standalone.R

/**
 * Shows the app's privacy policy page ([privacyPolicyUrl]) over the library until the user has
 * accepted it. The accepted address is stored, so a policy at a new address is asked again.
 */
class PrivacyPolicyPresenter(
    private val fragmentPresenter: FragmentPresenter,
    private val privacyPolicyUrl: String,
) {
    /** The policy page while it is on screen (waiting for the user). */
    private var policyView: View? = null

    /**
     * Shows the policy when the user has not accepted it yet and calls [onFinished] once it is
     * accepted; calls [onFinished] at once when it already was. While the page is on screen, a
     * further request does nothing: the first request's [onFinished] runs on acceptance.
     */
    fun presentIfNeeded(onFinished: () -> Unit) {
        val context = fragmentPresenter.context
        val preferences = preferences(context)
        if (preferences.getString(KEY_ACCEPTED_URL, null) == privacyPolicyUrl) {
            onFinished()
            return
        }
        if (policyView != null) return
        val view = LayoutInflater.from(context).inflate(R.layout.m_view_privacy_policy, null, false)
        view.findViewById<WebView>(R.id.m_privacy_policy_web_view).loadUrl(privacyPolicyUrl)
        view.findViewById<Button>(R.id.m_privacy_policy_accept_button).setOnClickListener {
            preferences.edit().putString(KEY_ACCEPTED_URL, privacyPolicyUrl).apply()
            fragmentPresenter.removeView(view)
            policyView = null
            onFinished()
        }
        policyView = view
        fragmentPresenter.showView(view)
    }

    private companion object {
        const val PREFERENCES = "fi.selbenix.maggio.library.privacypolicy"
        const val KEY_ACCEPTED_URL = "accepted_privacy_policy_url"

        fun preferences(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}

/** Makes the library's [PrivacyPolicyPresenter] from the app config. */
object PrivacyPolicyPresenterFactory {
    /** The presenter of the config's privacy policy; null without a presenter or without a policy address. */
    fun privacyPolicyPresenter(fragmentPresenter: FragmentPresenter?, appConfig: AppConfig?): PrivacyPolicyPresenter? {
        val presenter = fragmentPresenter ?: return null
        val url = appConfig?.privacyPolicyUrl?.takeIf { it.isNotBlank() } ?: return null
        return PrivacyPolicyPresenter(presenter, url)
    }
}
