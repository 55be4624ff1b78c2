/*
 * Decorates a reducer so it returns the wrapped reducer's state unchanged, plus an extra effect
 * that reports the action and resulting state.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

fun <Value, Action> Reducer<Value, Action>.debug(f: (Action, Value) -> Unit) = Reducer<Value, Action> { value, action ->
    val result = run(value, action)
    // This is the state after the action, so f sees the reduced value rather than the input.
    val currentState = result.first
    val newEffects = result.second.toMutableList()

    // The lambda ignores its callback, so this effect dispatches no action; f runs only when the
    // effect is run.
    val debugEffect = Effect<Action> { f(action, currentState) }
    // Index 0 places the report ahead of the reducer's own effects.
    newEffects.add(0, debugEffect)

    currentState to newEffects
}

fun <Value, Action> Reducer<Value, Action>.logging() = Reducer<Value, Action> { value, action ->
    val result = run(value, action)
    val currentState = result.first
    val newEffects = result.second.toMutableList()

    val debugEffect = Effect<Action> {
        Log.debug(
            """
                    |Reducer run:
                    |Action: $action
                    |Value: $currentState
                    |------------------------------------------
                    """.trimMargin()
        )
    }
    newEffects.add(0, debugEffect)
    currentState to newEffects
}
