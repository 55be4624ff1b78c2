package fi.selbenix.maggio.reader.model

import android.content.Context
import android.util.DisplayMetrics

/** The issue variants this device can show, best first: high-density screens prefer the retina variant. */
object VariantConfigurator {
    private const val VARIANT_RETINA = "retina"
    private const val VARIANT_NON_RETINA = "nonretina"

    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): List<String> =
        if (context.resources.displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            listOf(VARIANT_RETINA, VARIANT_NON_RETINA)
        } else {
            listOf(VARIANT_NON_RETINA, VARIANT_RETINA)
        }
}
