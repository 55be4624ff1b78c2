package fi.selbenix.editions.reader.editions.analytics.heatmap

/** A rectangle as fractions (0..1) of a page's width and height, from its top-left corner. */
data class NormalizedRect(val x: Float, val y: Float, val width: Float, val height: Float)
