package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Looks up the app's strings in the app's language: with a [locale], in that locale whatever the
 * device language is; without one, in the device's.
 */
class LocaleContext(context: Context, locale: Locale?) {
    private val localizedContext: Context =
        if (locale == null) {
            context
        } else {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            context.createConfigurationContext(configuration)
        }

    fun getString(@StringRes resId: Int): String = localizedContext.getString(resId)

    fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String = localizedContext.getString(resId, *formatArgs)
}
