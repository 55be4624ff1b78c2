/*
 * Builds a HandlerRunner scheduling the callback for the milliseconds remaining until fireDate,
 * which are negative if that date has passed.
 */
package fi.selbenix.maggio.library.paywall

import java.util.Date

internal object NewsPaywallTimerFactory : (Date, () -> Unit) -> HandlerRunner {

    override fun invoke(fireDate: Date, function: () -> Unit): HandlerRunner =
        HandlerRunner().apply {
            val timerInterval = fireDate.time - Date().time

            schedule(timerInterval, function)
        }
}
