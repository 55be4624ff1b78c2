package fi.selbenix.common.rx

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.schedulers.Schedulers

/** An RxJava scheduler on the main (UI) thread. */
object UiScheduler {
    @JvmStatic
    val scheduler: Scheduler = Schedulers.from(UiThreadExecutor)
}
