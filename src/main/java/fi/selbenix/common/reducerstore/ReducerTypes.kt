package fi.selbenix.common.reducerstore

/** Turns a state and an action into the next state and the effects to run. */
class Reducer<Value, Action>(val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>)
