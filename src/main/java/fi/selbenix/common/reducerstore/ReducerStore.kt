package fi.selbenix.common.reducerstore

import android.os.Handler
import android.os.Looper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Holds a state that only [reducer] changes. Actions sent from any thread are reduced one at a
 * time on [looper]; the actions that effects call back with are sent to the store again.
 */
class ReducerStore<Value, Action>(
    initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    looper: Looper,
) {
    /** One reduction: the state before and after it. */
    data class Change<Value>(val old: Value, val new: Value)

    private val handler = Handler(looper)

    @Volatile
    private var currentValue: Value = initialValue

    private val changes = BehaviorSubject.createDefault(Change(initialValue, initialValue))

    /** Every change; a new subscriber first gets the latest one. */
    val valueObservable: Observable<Change<Value>> = changes.hide()

    fun getCurrentValue(): Value = currentValue

    fun send(action: Action) {
        handler.post { reduce(action) }
    }

    private fun reduce(action: Action) {
        val old = currentValue
        val (new, effects) = reducer.run(old, action)
        currentValue = new
        changes.onNext(Change(old, new))
        effects.forEach { effect -> effect.run { send(it) } }
    }
}
