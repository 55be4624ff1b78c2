package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Rect

/**
 * Where one reader item is laid out: [rect] in the reader's (viewport) coordinates, its left and
 * right page slots as offsets inside [rect], and its zoom factor.
 */
data class ItemLayoutAttributes(
    val rect: Rect,
    val leftItemRect: Rect,
    val rightItemRect: Rect,
    val zoom: Float,
)
