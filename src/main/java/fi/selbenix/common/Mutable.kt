package fi.selbenix.common

/** A box for a value that a callee sets for its caller (an out parameter). Reading it before it is set throws. */
class Mutable<T : Any>() {
    lateinit var value: T

    constructor(value: T) : this() {
        this.value = value
    }
}
