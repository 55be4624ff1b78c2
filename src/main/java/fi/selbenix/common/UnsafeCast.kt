package fi.selbenix.common

/** An unchecked cast, for values whose type the compiler has lost (e.g. RxJava zip arrays). */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T
