package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Editions

/** The Editions feature as set up for the standalone app. */
class EditionsStandalone(val editions: Editions)
