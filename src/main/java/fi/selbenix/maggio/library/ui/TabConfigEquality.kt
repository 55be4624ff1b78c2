package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/** A tab page that can tell whether it shows the given tab configuration. */
interface TabConfigEquality {
    fun matches(tabConfiguration: TabConfiguration): Boolean
}
