package fi.selbenix.common.ui

import androidx.browser.customtabs.CustomTabsIntent

/** Takes [CustomTabsIntent.SHOW_PAGE_TITLE] or [CustomTabsIntent.NO_TITLE]. */
fun CustomTabsIntent.Builder.setTitleVisibility(visibility: Int): CustomTabsIntent.Builder =
    setShowTitle(visibility == CustomTabsIntent.SHOW_PAGE_TITLE)
