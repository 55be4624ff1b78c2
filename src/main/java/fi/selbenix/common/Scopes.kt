package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/** App-wide coroutine scopes; they live as long as the process. */
object Scopes {
    /** Main thread, with a supervisor job so one failing child does not cancel the others. */
    val main: CoroutineScope = MainScope()
}
