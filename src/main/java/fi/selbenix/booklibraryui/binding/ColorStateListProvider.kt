package fi.selbenix.booklibraryui.binding

import androidx.databinding.BaseObservable

/**
 * The observable that views bound to color state lists (selectors built from the [ColorProvider]
 * colors) watch: [notifyChange], after the colors changed, makes them rebuild their lists.
 */
object ColorStateListProvider : BaseObservable()
