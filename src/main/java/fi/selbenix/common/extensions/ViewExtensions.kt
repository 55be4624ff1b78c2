package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat

/** Tints the image with [color]; a null color leaves the tint as it is. */
fun ImageView.setTintColorFromInt(color: Int?) {
    if (color != null) ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}

/** Tints the compound drawables with [color]; a null color leaves the tint as it is. */
fun TextView.setDrawableTintColorFromInt(color: Int?) {
    if (color != null) TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))
}
