package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.model.LoginViewItem

/** Texts of the app's screens that come from the app config. */
object UiStringHelper {
    /**
     * The title above the sign-in screen's current form [item] (sign in, register, ...): its
     * configured title, in the app's language when [mapper] knows it; null without a form.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getSignInFormTitle(mapper: UiStringMapper, userProfile: UserProfile, item: LoginViewItem?): String? =
        item?.title?.let { mapper.getResourceString(it) }
}
