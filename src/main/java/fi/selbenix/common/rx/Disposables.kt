package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.internal.disposables.DisposableContainer

/** Adds this subscription to [bag] (e.g. a CompositeDisposable), so it is disposed with the bag. */
fun Disposable.disposeIn(bag: DisposableContainer) {
    bag.add(this)
}

/** Marks a subscription that is deliberately left to run until its source ends. */
@Suppress("UNUSED_PARAMETER")
fun ignoreDisposable(disposable: Disposable) {
}

@JvmName("ignoreDisposableExtension")
fun Disposable.ignoreDisposable() = ignoreDisposable(this)
