package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.util.InsetsViewModel

/** The library activity's view model shared by its screens: the window insets they keep clear of. */
typealias StandaloneViewModel = InsetsViewModel
