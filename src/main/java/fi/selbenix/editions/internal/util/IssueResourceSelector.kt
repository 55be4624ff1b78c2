package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

/**
 * Picks, per issue, the supported variant with the lowest index in supportedVariants, index 0
 * being most preferred. With ["a","b","c"] and variants b, c, a in that order, b is chosen first,
 * c is ignored, and a then replaces b.
 */
class IssueResourceSelector private constructor(private val supportedVariants: Array<String>) : IssuesJsonStreamParser.VariantSelector {

    /**
     * Index of the best match for the current issue, or -1 if none yet. reset() must run between
     * issues or an earlier issue's match blocks this one's.
     */
    private var variantPrioritiesFoundSoFar = -1

    override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
        // We found the preferred variant, no need to continue looking.
        if (variantPrioritiesFoundSoFar == 0) return

        for ((variantPriority, supportedVariant) in supportedVariants.withIndex()) {
            /* Don't look for lower priority variants than what we've already found.
             * Note that since the `supportedVariants` array is sorted, this also implies
             * that if we've already found a single variant and this one isn't it, we can stop
             * looking, as all the following items in the array will only have the same or
             * lower priority. */
            if (variantPrioritiesFoundSoFar != -1 && variantPriority > variantPrioritiesFoundSoFar)
                return

            if (!supportedVariant.equals(variant.name, ignoreCase = true))
                continue

            variantPrioritiesFoundSoFar = variantPriority
            // A later match with a lower index overwrites this choice.
            issue.variant = RemoteIssue.Variant(variant)
            return
        }
    }

    override fun reset() {
        variantPrioritiesFoundSoFar = -1
    }

    override fun shouldParseVariant(variantName: String) = supportedVariants.contains(variantName)

    companion object {
        @JvmStatic
        fun from(context: Context): IssueResourceSelector = IssueResourceSelector(
                VariantConfigurator.buildPrioritizedSupportedVariantsList(context).toTypedArray()
        )
    }
}
