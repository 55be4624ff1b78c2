package fi.selbenix.common.extensions

import kotlin.math.abs

private const val EPSILON = 1e-3

/** True when the two values differ by less than a thousandth. */
fun almostEquals(a: Double, b: Double): Boolean = abs(a - b) < EPSILON

fun almostEquals(a: Float, b: Float): Boolean = almostEquals(a.toDouble(), b.toDouble())

fun Double.isAlmostZero(): Boolean = almostEquals(this, 0.0)

fun Float.isAlmostZero(): Boolean = almostEquals(this, 0f)
