package fi.selbenix.common.utils

/** This many megabytes, in bytes. */
val Int.megabytes: Long get() = this * 1024L * 1024L

fun Int.megabytes(): Long = megabytes
