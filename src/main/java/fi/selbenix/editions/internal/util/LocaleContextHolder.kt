package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.Richie
import java.util.Locale

/**
 * The app's [LocaleContext]. [configure] sets it at app start; before that it is the started
 * app's context ([Richie.application]) in the process's default locale, which the app sets to its
 * preferred one at start.
 */
object LocaleContextHolder {
    @Volatile
    private var configured: LocaleContext? = null

    fun configure(context: Context, locale: Locale?) {
        configured = LocaleContext(context.applicationContext ?: context, locale)
    }

    val localeContext: LocaleContext
        get() = configured ?: LocaleContext(Richie.application, Locale.getDefault()).also { configured = it }
}
