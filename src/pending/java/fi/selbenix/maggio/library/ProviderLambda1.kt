/*
 * Adapts a Kotlin function to the rxjava Function interface. Id 0 invokes target and casts the
 * result to Optional, which throws ClassCastException for anything else; any other id hands target
 * and value to ReviewPrompt.lambdaSpTQ.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.ReviewPrompt
import fi.selbenix.booklibraryui.ReviewPromptLambda0
import fi.selbenix.common.Optional
import fi.selbenix.rxjava.functions.Function

// Shared lambda class; id selects which body runs.
internal class ProviderLambda1(private val target: (Any?) -> Any?, private val id: Int) : Function {
    override fun apply(value: Any?): Any? {
        return when (id) {
            0 -> target.invoke(value) as Optional<*>
            else -> ReviewPrompt.lambdaSpTQ(target as ReviewPromptLambda0, value)
        }
    }
}
